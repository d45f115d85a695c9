/*
 * Reports no purchase support: every query returns false or null, onResume and onPause do nothing,
 * and getPackageName returns a fixed package string.
 */
package com.alrarel.bbrallycore;

public class PurchaseManager
{
  public int mode = 0;
  public int status = 0;
  
  public boolean isTrialMode()
  {
    return false;
  }

  public boolean isSupported()
  {
    return false;
  }

  public void onResume()
  {
    
  }
  
  public void onPause()
  {
    
  }

  public String[] getProductIds()
  {
    return null;
  }

  public Texture selectItem(Texture[] icons, int i, String id)
  {
    return null;
  }

  public String getPackageName()
  {
    return "com.alrarel.bbrallypro";
  }

  public boolean isPro()
  {
    return false;
  }
}
