// Stand-in for the QQ game service SDK's reply record: the result code of one request.
package com.tencent.mbox.cp;

/** The answer to one api request: code 0 ok, -1 busy (a challenge runs already), 1 refused. */
public class ResponseInfo {
   private final int code;

   public ResponseInfo(int code) {
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }
}
