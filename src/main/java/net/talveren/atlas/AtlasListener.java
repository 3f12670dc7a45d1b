package net.talveren.atlas;

/**
 * Atlas APIの送信結果を受け取るリスナー
 *
 * @param <T> 成功時に渡される値の型
 */
public interface AtlasListener<T> {
    void onSuccess(T response);

    void onError(int code, String message);
}
