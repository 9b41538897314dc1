/*
 * Holds an access token, its user, and its creation and expiry times.
 */
package com.zalmevik.cloud;

public class TokenInfo {
  public String token;
  public long tokenCreateTime;
  public long tokenExpireTime;
  public String username;
}
