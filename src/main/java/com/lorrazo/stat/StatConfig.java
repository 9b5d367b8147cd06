/*
 * Mutable settings for statistics upload: endpoint, realtime flag, signing key and pass, and
 * application description. The uploader reads them at each upload.
 */
package com.lorrazo.stat;

public final class StatConfig
{
    /**
     * Default endpoint, used until setUrl replaces it.
     */
    private String url = "http://203.0.113.10:10086/bistat/mobile/";
  
  /**
   * False by default. When false, enqueued records do not start the upload thread, and the thread
   * exits after one pass.
   */
  private boolean realtime;
  private String signKey;
  private String signPass;
  private String appDesc;

  public final String getAppDesc()
  {
    return this.appDesc;
  }

  public final String getSignKey()
  {
    return this.signKey;
  }

  public final String getSignPass()
  {
    return this.signPass;
  }

  public final String getUrl()
  {
    return this.url;
  }

  public final boolean isRealtime()
  {
    return this.realtime;
  }

  public final void setAppDesc(String appdesc)
  {
    this.appDesc = appdesc;
  }

  public final void setRealtime(boolean realtime)
  {
    this.realtime = realtime;
  }

  public final void setUrl(String url)
  {
    this.url = url;
  }

  public final void setSignKey(String key){
    this.signKey = key;
  }

  public final void setSignPass(String pass){
    this.signPass = pass;
  }
}
