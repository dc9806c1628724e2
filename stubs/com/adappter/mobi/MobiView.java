package com.adappter.mobi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the Mobi ad view: shows nothing and answers every request with "no ad". */
public class MobiView extends View {
	public enum ErrorCode {
		NO_FILL(204);

		public final int code;

		ErrorCode(int code) {
			this.code = code;
		}
	}

	protected AdRequestListener listener;

	public MobiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdRequestListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		if (listener != null) {
			listener.onFailedToReceiveAd(ErrorCode.NO_FILL);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
