/*
 * Renders a WZHttpUtil.Response as one log line listing code, body, error, url and params in that
 * order. Any null field prints as the text "null".
 */
package com.qx.wz.algo_network;

public final class ResponseFormatter {
   public ResponseFormatter() {
   }

   public static String formatResponse(WZHttpUtil.Response response) {
      StringBuilder builder = new StringBuilder();
      builder.append("code:").append(response.code).append(" result:").append(response.body).append(" error:").append(response.errorMessage).append(" url:").append(response.url).append(" params:").append(response.params);
      return builder.toString();
   }
}
