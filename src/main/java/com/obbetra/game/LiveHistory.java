/*
 * Keeps a serializable log of hands completed in live play and reports results for the human
 * player. capture snapshots an Engine into a Hand once per session and deal, game selects one
 * session's hands, and report aggregates any chosen list. That report covers win rates, per-seat
 * contract success, difficulty and AI-policy results, and per-card win counts. Seat 0 is the
 * human, and team 0 (seats 0 and 2) is the human team.
 */
package com.obbetra.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LiveHistory implements Serializable {
    private static final long serialVersionUID=1L;
    public final ArrayList<Hand> hands=new ArrayList<>();

    /**
     * Only phase 4 is recorded. The search from the newest hand blocks a second capture of the
     * same session and deal, and the return value tells whether a Hand was added.
     */
    public boolean capture(Engine e){if(e.phase!=4)return false;for(int i=hands.size()-1;i>=0;i--)if(hands.get(i).session.equals(e.session)&&hands.get(i).number==e.deals)return false;hands.add(new Hand(e));return true;}
    public ArrayList<Hand> game(String session){ArrayList<Hand> x=new ArrayList<>();for(Hand h:hands)if(h.session.equals(session))x.add(h);return x;}
    /**
     * Only finished hands count as games, and a win means team 0 out-scored team 1. s%2==0==w
     * groups as (s%2==0)==w, so the partner's policy is credited when the human team wins and the
     * opponents' policies are credited when it loses.
     */
    public String report(List<Hand> selected){long gs=0,gw=0;long[][] stats=new long[4][8],dif=new long[4][2],per=new long[12][2];long[][][] cp=new long[2][52][4],cw=new long[2][52][4];StringBuilder b=new StringBuilder();for(Hand h:selected){if(h.finished){gs++;boolean w=h.score[0]>h.score[1];if(w)gw++;dif[h.difficulty][0]++;if(w)dif[h.difficulty][1]++;for(int s=1;s<4;s++){per[h.policies[s]][0]++;if(s%2==0==w)per[h.policies[s]][1]++;}}
        // Column pairs hold attempts and successes. They cover an exact ordinary bid when no sweep
        // was declared, nil (-1) unless the seat's own team swept low, and a loner at 20 or above
        // needing the bid minus 20 tricks.
        for(int s=0;s<4;s++){if(h.loner>=0&&s==(h.loner^2))continue;int bid=h.bids[s],w=h.wins[s];if(bid==Engine.NIL&&(h.sweep!=s%2||!h.low)){stats[s][2]++;if(w==0)stats[s][3]++;}else if(bid>=Engine.LONER){stats[s][4]++;if(w>=bid-Engine.LONER)stats[s][5]++;}else if(bid>=0&&bid<=12&&h.sweep<0){stats[s][0]++;if(w==bid)stats[s][1]++;}
            // Sweep participation succeeds when the seat's team ends with 0 tricks on a low sweep
            // or 12 on a high one.
            if(h.sweep==s%2){stats[s][6]++;if(h.wins[s]+h.wins[s^2]==(h.low?0:12))stats[s][7]++;}}
        for(int t=0;t<2;t++)for(int c=0;c<52;c++)for(int i=0;i<4;i++){cw[t][c][i]+=h.cardWins[t][c][i];cp[t][c][i]+=h.cards[t][c][i];}}
        b.append("Completed games: ").append(gs).append(" | Wins: ").append(gw).append(" | Losses: ").append(gs-gw).append(" | Win rate: ").append(rate(gw,gs)).append("\nCompleted hands: ").append(selected.size()).append("\n\nIndividual performance (retained contracts; ordinary exact individual bid, not partnership scoring)\n");
        String[] names={"You","West","Partner","East"};for(int i=0;i<4;i++){long[] s=stats[i];b.append(names[i]).append(": exact ").append(rate(s[1],s[0])).append(" | nil ").append(rate(s[3],s[2])).append(" | loner ").append(rate(s[5],s[4])).append(" | sweep team participation ").append(rate(s[7],s[6])).append('\n');}
        b.append("\nDifficulty (human team win rate):\n");String[] d={"Easy","Normal","Hard","Expert"};for(int i=0;i<4;i++)b.append(d[i]).append(": ").append(rate(dif[i][1],dif[i][0])).append('\n');
        b.append("\nAI personality (seat game win rate):\n");String[] p={"Standard","Random legal","Mixed","Conservative","Aggressive","Nil focused","Sweep focused","Loner focused","Adaptive","Disruptive","Balanced Nil","Custom"};for(int i=0;i<12;i++)b.append(p[i]).append(": ").append(rate(per[i][1],per[i][0])).append('\n');
        for(int t=0;t<2;t++){b.append(t==0?"\nHuman card performance\n":"\nAI card performance\n").append("Card | non-trump | ordinary trump | right | left (wins/plays)\n");for(int c=0;c<52;c++){b.append(Engine.card(c));for(int i=0;i<4;i++)b.append(" | ").append(cw[t][c][i]).append('/').append(cp[t][c][i]);b.append('\n');}}
        return b.toString();}
    /**
     * rate(3,4) gives "75.0% (3/4)"; with no attempts it prints a dash instead of dividing by
     * zero.
     */
    static String rate(long x,long n){return n==0?"—":String.format(Locale.US,"%.1f%% (%d/%d)",x*100.0/n,x,n);}
    /**
     * cards and cardWins are split by human seat 0 versus any AI seat, then by card, then by the
     * same four trump classes that report prints as columns.
     */
    public static class Hand implements Serializable{private static final long serialVersionUID=1L;String session,explanation;int number,target,difficulty,trump,loner,sweep;boolean low,finished;int[] policies,bids,wins,score,delta=new int[2];long[][][] cards=new long[2][52][4],cardWins=new long[2][52][4];
        /**
         * The cloned arrays keep the snapshot fixed as the engine moves on. Only events whose
         * third field equals this deal are read: score events set each team's delta, play events
         * count plays, and trick events count wins.
         */
        Hand(Engine e){explanation=e.scoringExplanation();session=e.session;number=e.deals;target=e.target;difficulty=e.difficulty;trump=e.trump;loner=e.loner;sweep=e.sweep;low=e.low;finished=e.gameOver();policies=e.policies.clone();bids=e.bids.clone();wins=e.wins.clone();score=e.scores.clone();for(String s:e.events){String[] p=s.split(",");if(Integer.parseInt(p[2])!=number)continue;if(p[3].equals("score"))delta[Integer.parseInt(p[4])]=Integer.parseInt(p[6]);
            else if(p[3].equals("play")||p[3].equals("trick")){int seat=Integer.parseInt(p[5]),c=Integer.parseInt(p[6]),i=e.suit(c)!=trump?0:c%13!=9?1:c/13==trump?2:3;if(p[3].equals("trick"))cardWins[seat==0?0:1][c][i]++;else cards[seat==0?0:1][c][i]++;}}}
        String bidLabels(){ArrayList<String> x=new ArrayList<>();for(int s=0;s<4;s++)x.add(loner>=0&&s==(loner^2)?"Sitting out":Engine.bidName(bids[s]));return x.toString();}
        /**
         * A hand saved without an explanation falls back to its recorded deltas and score.
         */
        String breakdown(){return explanation!=null?explanation:"Detailed scoring was not saved in this older release. Recorded hand points: "+Arrays.toString(delta)+"; updated score: "+Arrays.toString(score);}
        /**
         * Loner seat and sweeping team are shown one-based.
         */
        String line(){return "Hand "+number+" | bids "+bidLabels()+" | tricks "+Arrays.toString(wins)+" | points "+Arrays.toString(delta)+" | score "+Arrays.toString(score)+" | trump "+Engine.SUITS[trump]+(loner>=0?" | loner seat "+(loner+1):"")+(sweep>=0?" | "+(low?"Low":"High")+" sweep team "+(sweep+1):"");}}
}
