package jp.co.dorrato.zzlib.api.data_manager;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.api.core.ZzApiParamBase;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;
import jp.co.dorrato.zzlib.util.AppUtil;

/**
 * APIで取得したデータを管理し、APIのキャッシュを保持するクラス
 */
abstract public class ZzDataManager {

	/**
	 * APIが完了した際に呼ばれるリスナー。
	 */
	public interface onCompleteGetDataHandler {

		/**
		 * 呼び出したAPIが正常に終了した際に呼ばれる。
		 * キャッシュデータを使った場合も成功時と同様のコールとなる。
		 * @param isSucceeded		成功したかどうか(=呼び出したAPIが正常に完了か失敗し、且つキャッシュが残っている場合はtrue)
		 * @param useCacheValue		キャッシュを使ったかどうか(キャッシュを使った場合はtrue)
		 * @param responseObject	ZzApiResponseBaseの継承クラスが渡される。
		 */
		void onComplete(final boolean isSucceeded, final boolean useCacheValue, final Object responseObject);

		/**
		 * 呼び出したAPIが失敗した際に呼ばれる。
		 * @param networkResponse	NetworkResponseの情報
		 * @param error			エラーの情報
		 */
		void onFailed(NetworkResponse networkResponse, VolleyError error);
	}

	/** APIのレスポンス結果がキャッシュされたデータ */
	protected Object mLastResponse = null;

    /** キャッシュをリセットするためのフラグ */
	protected boolean mReloadFlg = true;

    /** apiを実行中かどうかのフラグ */
	protected boolean mExecuting = false;

    /** APIを最後に実行した日時 */
	protected Long mLastExecApiTime = 0L;

    /** APIの実行結果を通知するリスナー */
	protected List<onCompleteGetDataHandler> mNotifyTarget;

	/**
	 * コンストラクタ。
	 */
	protected ZzDataManager() {
		mNotifyTarget = new ArrayList<ZzDataManager.onCompleteGetDataHandler>();
	}

	//
	// protected methods.
	//
	/**
	 * Context取得。
	 * @return Context
	 */
	abstract public Context getContext();

	/**
	 * apiクラス取得。
	 * @return apiクラスオブジェクト。
	 */
	abstract protected Class<?> getApiClass();

	/**
	 * api結果クラス取得。
	 * @return Class
	 */
	abstract protected Class<?> getApiResponseClass();

	/**
	 * api実行用パラメータ取得。
	 * @return ZzApiParamBase
	 */
	abstract protected ZzApiParamBase getParam();

	/**
	 * キャッシュをロードしてZzApiResponseBaseオブジェクトを返す。
	 * @return 	レスポンスのオブジェクト
	 */
	abstract protected ZzApiResponseBase onLoadResponse();

	/**
	 * キャッシュのセーブ。APIレスポンスを保存する。
	 */
	abstract protected void onSaveResponse();

    /**
     * キャッシュを保持する時間(秒)
     * @return 時間(秒)
     */
    abstract protected Long getKeepCacheTimeSec();

    /**
     * キャッシュをクリア。
     */
    abstract public void clearCache();

	/**
	 * キャッシュを保持する時間が経過するとAPIを許可するフラグを立てる
	 */
	private void fixReloadFlg() {
		// The flag only ever goes from false to true here, and not while a request runs. A zero
		// mLastExecApiTime means no response has been accepted yet, so loading is allowed.
		if (mReloadFlg == false && !mExecuting) {
			if (mLastExecApiTime == 0) {
				mReloadFlg = true;
			} else {
				// Integer division drops partial seconds. With a 60 s keep time, 60999 ms gives
				// 60, which is not above 60, so reloading is allowed only from 61000 ms on.
				Long elapsedTimeSec = (System.currentTimeMillis() - mLastExecApiTime) / 1000L;
				if (elapsedTimeSec > getKeepCacheTimeSec()) {
					mReloadFlg = true;
				}
			}
		}
	}

	/**
	 * NotifyTargetの実行終了後イベントハンドラの実行
	 * @param isSucceeded	成功フラグ
	 * @param useCacheValue	キャッシュ利用フラグ
	 * @param responseObject	レスポンスオブジェクト
	 */
	private void notifyUpdated(final boolean isSucceeded, final boolean useCacheValue, final Object responseObject) {
		// Handlers are queued only while a request is running. Clearing the list afterwards means
		// each queued handler is called at most once. The handler that started the request is not
		// in this list and is called separately.
		for (onCompleteGetDataHandler h : mNotifyTarget) {
			h.onComplete(isSucceeded, useCacheValue, responseObject);
		}
		mNotifyTarget.clear();
	}

    /**
     * API実行用のCompleteHandler
     * @param onCompleteHandler 完了ハンドラ
     * @return  onSucceeded/onFailed
     */
	protected ZzApiBase.CompleteHandler getCompleteHandler(final onCompleteGetDataHandler onCompleteHandler) {
		// Both outcomes go through apiOnSucceeded or apiOnFailed, which reset mExecuting and
		// update the cache.
		return new ZzApiBase.CompleteHandler() {

            /**
             * 成功時呼び出し。
             * @param response ネットワークレスポンス
             * @param data 引数。データ取得時はjsonがセットされる。
             */
			@Override
			public void onSucceeded(NetworkResponse response, String data) {
				apiOnSucceeded(response, data, onCompleteHandler);
			}

            /**
             * 失敗時呼び出し。
             * @param response              ネットワークレスポンス
             * @param error                 エラー結果が返る。
             */
			@Override
			public void onFailed(NetworkResponse response, VolleyError error) {
				apiOnFailed(response, error, onCompleteHandler);
			};
		};
    }

	/**
	 * API完了時の処理。
	 * レスポンスクラスに変換して返す。
	 * @param succeededResponse	ネットワークレスポンス
	 * @param sucDat		apiの実行結果
	 * @param onCompleteHandler 	リスナー
	 */
	protected void apiOnSucceeded(NetworkResponse succeededResponse, final String sucDat, final onCompleteGetDataHandler onCompleteHandler) {
		mExecuting = false;
		final Class<?> responseCls = getApiResponseClass();
		try {
			// The response class must declare a constructor taking one String. Otherwise the
			// exception falls through to apiOnFailed below.
			Constructor<?> constructor = responseCls.getDeclaredConstructor(new Class[]{String.class});
			final ZzApiResponseBase responseObj = (ZzApiResponseBase)constructor.newInstance(sucDat);
			// Only a response whose responseIsOK returns true replaces the cache. The time and the
			// response are stored before onSaveResponse and before any callback, so a handler that
			// calls getData sees the new data.
			if (responseObj.responseIsOK()) {

				// キャッシュの更新
				mLastExecApiTime	 = System.currentTimeMillis();
				mLastResponse = responseObj;
				onSaveResponse();

				onCompleteHandler.onComplete(true, false, mLastResponse);
				notifyUpdated(true, false, mLastResponse);
				return;
			}
		} catch (InstantiationException e) {
			/* Do Nothing */
		} catch (IllegalAccessException e) {
			/* Do Nothing */
		} catch (InvocationTargetException e) {
			ZzLog.d("ERROR", e.getCause().toString());
		} catch (NoSuchMethodException e) {
			/* Do Nothing */
		}

		// 失敗条件を最後に一箇所にまとめる
		apiOnFailed(succeededResponse, null, onCompleteHandler);
	}
	/**
	 * API失敗時の処理。
	 * 失敗したことのみ返す
	 * @param response			ネットワークレスポンス
	 * @param error			エラーの情報
	 * @param onCompleteHandler 	リスナー
	 */
	protected void apiOnFailed(NetworkResponse response, VolleyError error, final onCompleteGetDataHandler onCompleteHandler) {
		mExecuting = false;
		// A failure keeps an earlier response. With a cache, the next getData serves it until the
		// keep time runs out; without one, the next getData tries the API again.
		if (mLastResponse == null) {
			mReloadFlg = true;
		} else {
			mReloadFlg = false;
		}
		onCompleteHandler.onFailed(response, error);
		// useCacheValue is true exactly when a cached response exists.
		notifyUpdated(false, !mReloadFlg, mLastResponse);
	}

	/**
	 * RequestQueueを返す。
	 * @return RequestQueue
	 */
	protected RequestQueue getRequestQueue() {
		// The value returned here is what getData passes to execute.
		return null;
	}

	/**
	 * キャッシュクリア(protected)
	 */
	protected void clear() {
		// This clears only the in-memory response and forces a reload. What onLoadResponse reads
		// is not touched here.
		mLastResponse  = null;
		requestsUpdate();
	}

	/**
	 * リクエスト再読み込み許可。
	 */
	public void requestsUpdate() {
		mReloadFlg = true;
	}

    //
    // public methods.
    //
	/**
	 * API実行が予約されているかどうか
	 * @return 予約されていたらtrue
	 */
	public boolean willExecApi() {

		// This also applies the cache expiry, so it can switch the flag on.
		fixReloadFlg();
		return mReloadFlg;
	}

    /**
     * データ取得。
     * @param onCompleteHandler API実行終了後ハンドラ
     */
	public void getData(final onCompleteGetDataHandler onCompleteHandler) {

		fixReloadFlg();

		if (mReloadFlg == false) {
			if (mExecuting) {
				mNotifyTarget.add(onCompleteHandler);
			} else {
				// isSucceeded is false while nothing has been cached yet.
				onCompleteHandler.onComplete(mLastResponse != null,  true, mLastResponse);
			}
		} else if (AppUtil.canReachNetwork(getContext()) == false) {

			// The offline path leaves the flags and mLastResponse unchanged, so the next call made
			// with network access goes to the API.
			final ZzApiResponseBase responseObj = onLoadResponse();
			if (responseObj != null) {
				onCompleteHandler.onComplete(true, true, responseObj);
			} else {
				onCompleteHandler.onComplete(false, false, responseObj);
			}
		} else {
			// Both flags are set before execute, so further getData calls during the request are
			// queued instead of starting a second one.
			mReloadFlg = false;
			mExecuting = true;
			try {
				// The class from getApiClass must extend ZzApiBase and have an accessible
				// no-argument constructor.
				final ZzApiBase apiObj = (ZzApiBase)getApiClass().newInstance();
				apiObj.execute(getRequestQueue(), getParam(), getCompleteHandler(onCompleteHandler));
			} catch (InstantiationException e) {
				mExecuting = false;
				onCompleteHandler.onComplete(false, false, null);
			} catch (IllegalAccessException e) {
				mExecuting = false;
				onCompleteHandler.onComplete(false, false, null);
			}
		}
	}
}
