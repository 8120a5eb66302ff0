// Stand-in for the QQ game service SDK's reply callback (the game's ResultListener extends it).
package com.tencent.mbox.cp;

/** Gets each api reply: type 7 user, 8 opponent, 9 player list, 10 join, 11 give-up. */
public interface ResponseListener {
   void onResponse(int type, ResponseInfo info);
}
