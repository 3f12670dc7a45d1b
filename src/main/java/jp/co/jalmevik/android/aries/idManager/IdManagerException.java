/*
 * Checked exception carrying a message for key and signing failures.
 */
package jp.co.jalmevik.android.aries.idManager;

/**
 * 鍵生成・署名処理で発生する例外
 * 
 */
class IdManagerException  extends Exception
{
  public IdManagerException(String s)
  {
    super(s);
  }
}
