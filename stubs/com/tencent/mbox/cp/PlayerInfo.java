// Stand-in for the QQ game service SDK's player record, with the fields the game reads.
package com.tencent.mbox.cp;

public class PlayerInfo {
   public String uid;
   public String nickName;
   public int score;
   public int level;
   /** 1 while the player has a challenge running, else 0. */
   public int status;
   /** The game's own data: byte 0 the challenge level, byte 1 the weapon bits. */
   public String dataKey;
   public String dataValue;
}
