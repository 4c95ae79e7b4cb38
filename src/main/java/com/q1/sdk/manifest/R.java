package com.q1.sdk.manifest;

public final class R {
  private R() {}

  public static final class string {
    public static final int facebook_app_id = 0x7f100099;

    public static final int fb_login_protocol_scheme = 0x7f10009a;

    private string() {}
  }
}
