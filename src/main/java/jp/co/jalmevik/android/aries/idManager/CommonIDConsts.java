/*
 * Supplies the Java package of the runtime class as a name, plus that name with ".lightning"
 * appended.
 */
package jp.co.jalmevik.android.aries.idManager;

/**
 * 共通の定数を扱うクラス
 * 
 */
public class CommonIDConsts {

	/**
	 * 自身のパッケージ名を返す
	 * 
	 * @return パッケージ名
	 */
	public String getMyPackageName() {
		return this.getClass().getPackage().getName();
	}

	/**
	 * パッケージ名に".lightning"を付けた名前を返す
	 * 
	 * @return プレフィクス
	 */
	public String getPrefName() {
		String myPkg = getMyPackageName();
		return myPkg + ".lightning";
	}
}
