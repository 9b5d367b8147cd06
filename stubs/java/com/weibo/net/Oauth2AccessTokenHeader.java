package com.weibo.net;

/**
 * Stand-in for the Sina Weibo Android SDK's Oauth2AccessTokenHeader (com.weibo.net), the OAuth 2
 * request-header factory. The stand-in sends no HTTP, so it has nothing to sign.
 */
public class Oauth2AccessTokenHeader {
}
