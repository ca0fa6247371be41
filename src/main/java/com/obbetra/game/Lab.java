/*
 * Accumulates simulation statistics from finished Engine hands into plain counters and prints them
 * as a text report. collect reads one hand's engine state and its comma-separated event strings,
 * merge adds another Lab's counters field by field so separate runs can be combined, and report
 * turns the totals into rates and averages. collect never changes games, margin, gameHands or
 * gameWins; those move only through merge or direct writes to the public fields.
 */
package com.obbetra.game;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class Lab implements Serializable {
    private static final long serialVersionUID=2L;
    public long games,margin,gameHands,undeclaredHigh,undeclaredLow;
    public long[] gameWins=new long[2],methods=new long[3],tableBids=new long[49];
    public long hands,tricks;public long[][] locations=new long[52][5];
    public long[] plays=new long[52],wins=new long[52],trump=new long[4],conditions=new long[4];
    /**
     * bids rows are indexed by bid value plus one, so row 0 holds bid -1; its columns are chosen,
     * retained and objective met. contracts rows follow the names in report, with columns
     * attempts, successes and summed points.
     */
    public long[][] bids=new long[34][3];public long[] outcomes=new long[8],points=new long[2];
    public long[][] contracts=new long[6][3];
    /**
     * With no sweep declared (sweep below zero), a team taking all 12 tricks or none is counted as
     * an undeclared high or low.
     */
    public void collect(Engine e){hands++;tricks+=e.tricks;methods[e.trumpMethod]++;tableBids[Math.min(48,teamBid(e,0)+teamBid(e,1))]++;if(e.sweep<0)for(int t=0;t<2;t++){int p=e.wins[t]+e.wins[t+2];if(p==12)undeclaredHigh++;if(p==0)undeclaredLow++;}
        trump[e.trump]++;for(int c=0;c<52;c++){for(int s=0;s<5;s++)locations[c][s]+=e.locations[c][s];plays[c]+=e.cardPlays[c];wins[c]+=e.cardWins[c];}
        // Trick winners are classed 0 when the card's effective suit is not trump, 1 for other
        // trump, 2 for rank index 9 of the trump suit, and 3 for rank index 9 that counts as trump
        // from another suit.
        for(String ev:e.events){String[] p=ev.split(",");if(p[3].equals("trick")){int c=Integer.parseInt(p[6]);conditions[e.suit(c)!=e.trump?0:c%13!=9?1:c/13==e.trump?2:3]++;}if(p[3].equals("bid")){int b=Integer.parseInt(p[5]);bids[b+1][0]++;}}
        // Unset bids (-99), the loner's partner and ordinary 0–12 bids overridden by a sweep are
        // skipped. For example, a bid of 22 lands in row 23 and is met when that seat alone takes
        // at least 2 tricks.
        for(int s=0;s<4;s++){int b=e.bids[s];if(b==-99||(e.loner>=0&&s==(e.loner^2))||(b>=0&&b<=12&&e.sweep>=0))continue;int p=e.wins[s];boolean ok=b==Engine.NIL?p==0:b==Engine.HIGH?e.wins[s%2]+e.wins[s%2+2]==12:b==Engine.LOW?e.wins[s%2]+e.wins[s%2+2]==0:b>=Engine.LONER?p>=b-Engine.LONER:e.sweep<0&&e.wins[s%2]+e.wins[s%2+2]>=teamBid(e,s%2);bids[b+1][1]++;if(ok)bids[b+1][2]++;}
        for(int t=0;t<2;t++){int p=e.wins[t]+e.wins[t+2],s=0;for(String ev:e.events){String[] q=ev.split(",");if(q[3].equals("score")&&Integer.parseInt(q[4])==t)s=Integer.parseInt(q[6]);}points[t]+=s;
            // Index 1, 2 or 4 goes to the sweeping team, 5 to its opponents, 3 to a loner's team
            // and 0 otherwise. Defense succeeds by taking a trick against a high sweep, or by
            // leaving the low sweepers at least one.
            int cidx=e.sweep==t?(e.low?2:e.loner>=0&&e.loner%2==t?4:1):e.sweep>=0?5:e.loner>=0&&e.loner%2==t?3:0;contracts[cidx][0]++;contracts[cidx][1]+=cidx==5?(e.low?12-p:p)>0?1:0:cidx==1||cidx==4?p==12?1:0:cidx==2?p==0?1:0:p>=teamBid(e,t)?1:0;contracts[cidx][2]+=s;
            if(e.sweep==t)outcomes[(e.low?2:0)+(p==(e.low?0:12)?0:1)]++;else if(e.sweep<0){int b=0;for(int seat=t;seat<4;seat+=2)b+=Math.max(0,e.bids[seat]>=Engine.LONER?e.bids[seat]-Engine.LONER:e.bids[seat]);outcomes[p==b?4:p>b?5:6]++;}else outcomes[7]++;}}
    /**
     * Loner bids of 20 and up count as the bid minus 20, and negative bids count as 0. Seat bids
     * of 4 and 23 give a team bid of 7.
     */
    static int teamBid(Engine e,int t){int b=0;for(int s=t;s<4;s+=2)b+=Math.max(0,e.bids[s]>=Engine.LONER?e.bids[s]-Engine.LONER:e.bids[s]);return b;}
    public void merge(Lab x){games+=x.games;margin+=x.margin;gameHands+=x.gameHands;undeclaredHigh+=x.undeclaredHigh;undeclaredLow+=x.undeclaredLow;for(int i=0;i<2;i++)gameWins[i]+=x.gameWins[i];for(int i=0;i<3;i++)methods[i]+=x.methods[i];for(int i=0;i<49;i++)tableBids[i]+=x.tableBids[i];hands+=x.hands;tricks+=x.tricks;for(int c=0;c<52;c++){plays[c]+=x.plays[c];wins[c]+=x.wins[c];for(int s=0;s<5;s++)locations[c][s]+=x.locations[c][s];}for(int i=0;i<4;i++){trump[i]+=x.trump[i];conditions[i]+=x.conditions[i];}for(int i=0;i<bids.length;i++)for(int j=0;j<3;j++)bids[i][j]+=x.bids[i][j];for(int i=0;i<8;i++)outcomes[i]+=x.outcomes[i];for(int i=0;i<2;i++)points[i]+=x.points[i];for(int i=0;i<6;i++)for(int j=0;j<3;j++)contracts[i][j]+=x.contracts[i][j];}
    /**
     * Every average divides by at least 1, so an empty Lab prints zeros instead of NaN.
     */
    public String report(){StringBuilder b=new StringBuilder();b.append("Games: ").append(games).append(" | Wins: ").append(Arrays.toString(gameWins)).append(" | Win % team A: ").append(gameWins[0]*100.0/Math.max(1,games)).append(" | Mean length: ").append(gameHands*1.0/Math.max(1,games)).append(" | Mean margin: ").append(margin*1.0/Math.max(1,games));b.append("\nTrump methods (first, second, default): ").append(Arrays.toString(methods));b.append("\nTable bid histogram: ").append(Arrays.toString(tableBids)).append("\nUndeclared high/low: ").append(undeclaredHigh).append(" / ").append(undeclaredLow).append("\nHands: ").append(hands).append(" | Tricks: ").append(tricks).append("\nTrump S/H/C/D: ").append(Arrays.toString(trump)).append("\nTrick winners (led suit, trump, right, left): ").append(Arrays.toString(conditions));b.append("\nHand outcomes (high made/missed, low made/missed, exact, over, under, defense): ").append(Arrays.toString(outcomes)).append("\nTeam points: ").append(Arrays.toString(points));b.append("\n\nBids: chosen / retained / objective met (ordinary: partnership; overridden excluded from success)\n");String[] n={"Standard","High sweep","Low sweep","Loner","Loner sweep","Defense"};for(int i=0;i<6;i++)b.append(n[i]).append(String.format(Locale.US,": %d attempts, %.1f%% success, %.2f avg points\n",contracts[i][0],contracts[i][1]*100.0/Math.max(1,contracts[i][0]),contracts[i][2]*1.0/Math.max(1,contracts[i][0])));for(int i=0;i<bids.length;i++)if(bids[i][0]>0||bids[i][1]>0)b.append(i-1).append(": ").append(Arrays.toString(bids[i])).append('\n');b.append("\nCards: initial seats 1–4, kitty | played | won\n");for(int c=0;c<52;c++)b.append(Engine.card(c)).append(": ").append(Arrays.toString(locations[c])).append(" | ").append(plays[c]).append(" | ").append(wins[c]).append('\n');return b.toString();}
}
