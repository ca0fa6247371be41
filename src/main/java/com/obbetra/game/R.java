package com.obbetra.game;

public final class R{private R(){}}
