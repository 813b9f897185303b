package com.igexin.download;

public class SdkDownLoader
{
  // How many downloads may run at once.
  public static int maxRunning = 3;
}
