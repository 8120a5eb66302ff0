// Stand-in for the QQ game service SDK's api object (the game box client behind GameSession.api):
// a plain local game server, run on the host JVM, so it reads its players with java.io.
//
// Players: the system property "qq.players" names a UTF-8 text file, one player a line,
//    uid|nickName|score|level|dataKey|dataValue
// dataKey is written as byte values 0..127 separated by ',' (the game reads byte 0 as the challenge
// level and byte 1 as the weapon bits 2/4/8), e.g. "12,10"; dataKey and dataValue may be left out.
// Empty lines and lines starting with '#' are skipped. No property or no file: no players.
// The local user (uid "0", nickname "我", level 1, score 0) logs in through startMBox; uploaded
// scores (the best one is kept) and joined challenges are kept while the program runs.
// The rank comes 500 ms after requestRank; other replies reach the listener at once, inside the
// call: ResponseInfo code 0 ok, -1 busy (joining while a challenge runs), 1 refused (not logged
// in, no challenge running, unknown player).
package com.tencent.mbox.cp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class MBoxApi {
   private final ResponseListener listener;
   /** The other players, in file order. */
   private final Vector players = new Vector();
   private PlayerInfo user;
   /** The player the user challenges, null when no challenge runs. */
   private PlayerInfo opponent;
   private PlayerInfo[] page = new PlayerInfo[0];
   private long rankDue;

   public MBoxApi(ResponseListener listener) {
      this.listener = listener;
      String path = System.getProperty("qq.players");
      if (path == null) {
         return;
      }
      try {
         BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
         for (String line; (line = in.readLine()) != null;) {
            if (line.length() == 0 || line.charAt(0) == '#') {
               continue;
            }
            String[] f = (line + "||").split("\\|", -1);
            PlayerInfo p = new PlayerInfo();
            p.uid = f[0];
            p.nickName = f[1];
            p.score = Integer.parseInt(f[2].trim());
            p.level = Integer.parseInt(f[3].trim());
            if (f[4].length() > 0) {
               StringBuffer key = new StringBuffer();
               String[] bytes = f[4].split(",");
               for (int i = 0; i < bytes.length; i++) {
                  key.append((char) Integer.parseInt(bytes[i].trim()));
               }
               p.dataKey = key.toString();
            }
            p.dataValue = f[5];
            this.players.addElement(p);
         }
         in.close();
      } catch (IOException e) {
         // No file: no players.
      }
   }

   public boolean isLogin() {
      return this.user != null;
   }

   /** Opens the game box on a page; the local user logs in there. */
   public void startMBox(int page, int flags) {
      if (this.user == null) {
         this.user = new PlayerInfo();
         this.user.uid = "0";
         this.user.nickName = "我";
         this.user.level = 1;
      }
   }

   /** 1001 asks for the user's record (reply type 7), 1002 for the opponent's (type 8). */
   public void requestData(int kind) {
      if (kind == 1001) {
         reply(7, this.user == null ? 1 : 0);
      } else {
         reply(8, this.opponent == null ? 1 : 0);
      }
   }

   /** Page pageNo (from 1) of count other players, kept for getPlayersInfo; reply type 9. */
   public void requestPlayerInfo(int pageNo, int count, int kind) {
      if (this.user == null) {
         reply(9, 1);
         return;
      }
      int from = Math.min((pageNo - 1) * count, this.players.size());
      this.page = new PlayerInfo[Math.min(count, this.players.size() - from)];
      for (int i = 0; i < this.page.length; i++) {
         this.page[i] = (PlayerInfo) this.players.elementAt(from + i);
      }
      reply(9, 0);
   }

   public PlayerInfo[] getPlayersInfo() {
      return this.page;
   }

   public PlayerInfo getUserInfo() {
      return this.user;
   }

   public PlayerInfo getOppUserInfo() {
      return this.opponent;
   }

   /** Starts a challenge against player uid; reply type 10. */
   public void joinChallenge(String uid, String dataValue, int score) {
      PlayerInfo p = null;
      for (int i = 0; i < this.players.size(); i++) {
         if (((PlayerInfo) this.players.elementAt(i)).uid.equals(uid)) {
            p = (PlayerInfo) this.players.elementAt(i);
         }
      }
      int code = (this.user == null) ? 1 : (this.opponent != null) ? -1 : (p == null) ? 1 : 0;
      if (code == 0) {
         this.opponent = p;
         this.user.status = 1;
      }
      reply(10, code);
   }

   /** Ends the running challenge against uid; reply type 11. */
   public void giveupChallenge(String uid) {
      int code = (this.opponent != null && this.opponent.uid.equals(uid)) ? 0 : 1;
      if (code == 0) {
         this.opponent = null;
         this.user.status = 0;
      }
      reply(11, code);
   }

   /** Records the user's score when it beats the best so far; answers the code (no reply). */
   public int uploadScore(int score, String dataKey, String dataValue) {
      if (this.user == null) {
         return 1;
      }
      if (score > this.user.score) {
         this.user.score = score;
         this.user.dataKey = dataKey;
         this.user.dataValue = dataValue;
      }
      return 0;
   }

   /** Asks for the rank, which a server answers after a round trip (500 ms here). */
   public void requestRank() {
      this.rankDue = System.currentTimeMillis() + 500;
   }

   /** Every player, the logged-in user included, highest score first; null until it came. */
   public PlayerInfo[] getRank() {
      if (System.currentTimeMillis() < this.rankDue) {
         return null;
      }
      PlayerInfo[] rank = new PlayerInfo[this.players.size() + (this.user == null ? 0 : 1)];
      for (int i = 0; i < rank.length; i++) {
         PlayerInfo p = (i < this.players.size()) ? (PlayerInfo) this.players.elementAt(i) : this.user;
         int j = i;
         for (; j > 0 && rank[j - 1].score < p.score; j--) {
            rank[j] = rank[j - 1];
         }
         rank[j] = p;
      }
      return rank;
   }

   private void reply(int type, int code) {
      this.listener.onResponse(type, new ResponseInfo(code));
   }
}
