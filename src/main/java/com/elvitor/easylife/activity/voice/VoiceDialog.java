/*
 * Builds a themed dialog whose content area holds either a caller's layout or a default message
 * layout, with up to three buttons wired to caller-supplied listeners. Callers set message text,
 * listeners and button labels first, then call show(), which picks the visible buttons from which
 * listeners are non-null, but only when no custom layout was set and a non-empty message was
 * given. The message methods inflate the default layout into the content frame on demand. Button
 * clicks come back through onClick, which forwards them to the stored listeners with this dialog
 * as the DialogInterface.
 */
package com.elvitor.easylife.activity.voice;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitor.easylife.R;

public class VoiceDialog extends Dialog implements
		android.view.View.OnClickListener {

	/**
	 * Size passed to TextView.setTextSize for message text; zero leaves the layout's size
	 * unchanged. It is read only inside showMessage and showSecondMessage, so it must be set
	 * before they are called.
	 */
	private float textSize = 0;

	public void setTextSize2(float textSize) {
		this.textSize = textSize;

	}

	private FrameLayout contentLayout;

	private RelativeLayout titleLayout;

	/**
	 * Last non-empty text given to showMessage or showSecondMessage; show() sets up the buttons
	 * only when this is non-null and non-empty.
	 */
	private CharSequence message;

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the layout's own title TextView found by initViews, not the window title the
		// base Dialog would use.
		titleView.setText(title);
	}

	/** 用于隐藏dialog标题栏 */
	public void hideTitle()
	{	
		// Hides the whole title bar layout, not only its text.
		titleLayout.setVisibility(View.GONE);
	}
	/*
	 * 点击事件的监听
	 */
	@Override
	public void onClick(View v) {
		// The listeners are called without a null check; show() attaches this handler only to
		// buttons whose listener is set.
		switch (v.getId()) {
		// 确定按钮点击事件
		case R.id.btn_ok:
			positiveListener.onClick(this, R.id.btn_ok);

			break;
		// 取消按钮点击事件
		case R.id.btn_cancel:
			negativeListener.onClick(this, R.id.btn_cancel);
			break;
		// 准备按钮
		case R.id.btn_prepare:
			prepareListener.onClick(this, R.id.btn_cancel);
		}
	}

	/**
	 * Zero until setCustomLayout runs; show() treats any non-zero value as a sign to skip the
	 * default button setup.
	 */
	private int customLayoutId;

	private static final int defaultLayoutId = R.layout.voice_default_dialog_layout;

	public VoiceDialog(Context context, int defStyle) {
		super(context, defStyle);
		// Content view must be set before initViews, because the lookups there return null
		// otherwise.
		setContentView(R.layout.voice_dialog);
		initViews();
	}

	private TextView titleView;

	public VoiceDialog(Context context ) {
		this(context, R.style.YaoDianDialog);
	}

	/**
	 * Unlike the other two constructors, this one passes no theme and lets the caller set
	 * cancelability and a cancel callback.
	 */
	public VoiceDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setContentView(R.layout.voice_dialog);
		initViews();
	}

	/**
	 * Finds views in R.layout.voice_dialog; setTitle, hideTitle and the content methods use these
	 * fields directly.
	 */
	private void initViews() {
		titleLayout = (RelativeLayout) findViewById(R.id.dialog_title_layout);
		titleView = (TextView) findViewById(R.id.dialog_title_txt);
		contentLayout = (FrameLayout) findViewById(R.id.dialog_content);
	}

	public void setCustomLayout(int layoutId) {
		customLayoutId = layoutId;
		// Inflated with no parent, so layout parameters on the root of the inflated file are
		// dropped and the view gets FrameLayout defaults when added.
		View lay = getLayoutInflater().inflate(layoutId, null);
		// Replaces whatever content was there, including a default message layout added earlier by
		// showMessage.
		contentLayout.removeAllViews();
		contentLayout.addView(lay);
	}

	@Override
	public void show() {
		// A custom layout brings its own controls, so the listener-driven button setup below is
		// skipped and the dialog is shown directly.
		if (customLayoutId == 0) {
		} else {
			try {
				super.show();
			} catch (WindowManager.BadTokenException e) {
				dismiss();
			} catch (IllegalStateException ex) {
				dismiss();
			}
			return;
		}

		if (message != null) {
			if (!"".equals(message)) {

				LinearLayout lin = (LinearLayout) findViewById(R.id.ok_cancel_layout);

				Button btnOk = (Button) findViewById(R.id.btn_ok);
				Button btnCancel = (Button) findViewById(R.id.btn_cancel);

				Button btnPrepare = (Button) findViewById(R.id.btn_prepare);

				// With neither OK nor Cancel listener, the OK/Cancel row is hidden and the single
				// prepare button takes its place, or is hidden too when no prepare listener is
				// set. Example: only setPrepareListener called, so the row is gone and the prepare
				// button shows.
				if (positiveListener == null && negativeListener == null) {
					lin.setVisibility(View.GONE);
				
					btnPrepare.setVisibility(View.VISIBLE);
					if (prepareListener == null) {
						btnPrepare.setVisibility(View.GONE);
					} else {
						// An empty or null label keeps the layout's default text.
						if (prepareText != null) {
							if (!prepareText.equals("")) {
								btnPrepare.setText(prepareText);
							}
						}
						btnPrepare.setOnClickListener(this);
					}
				} else {
					lin.setVisibility(View.VISIBLE);
					btnPrepare.setVisibility(View.GONE);

					// Otherwise the prepare button is hidden and OK and Cancel each show only if
					// their own listener is set.
					if (positiveListener == null) {
						btnOk.setVisibility(View.GONE);
					} else {
						btnOk.setOnClickListener(this);
						if (positiveText != null) {
							if (!positiveText.equals("")) {
								btnOk.setText(positiveText);
							}
						}
						btnOk.setVisibility(View.VISIBLE);
					}

					if (negativeListener == null) {
						btnCancel.setVisibility(View.GONE);
						// With Cancel hidden, OK is the only button left in the row and gets a
						// different background drawable.
						btnOk.setBackgroundResource(R.drawable.buttonclick_blue);
					} else {
						if (negativeText != null) {
							if (!negativeText.equals("")) {
								btnCancel.setText(negativeText);
							}
						}
						btnCancel.setOnClickListener(this);
						btnCancel.setVisibility(View.VISIBLE);
					}

				}
			}
		}

		try {
			super.show();
		} catch (WindowManager.BadTokenException e) {
			dismiss();
		} catch (IllegalStateException ex) {
			dismiss();
		}

	}

	public TextView showMessage(CharSequence showMsg) {
		if (showMsg != null) {
			if (!"".equals(showMsg)) {
				message = showMsg;
				TextView msg = null;
				// Null when the content frame holds a custom layout or nothing yet, which sends
				// control to the inflate branch below.
				msg = (TextView) findViewById(R.id.default_dialog_content_txt);
				if (msg != null) {
					if (textSize != 0) {
						msg.setTextSize(textSize);
					}
					msg.setText(showMsg);
					// The span covers the whole text and draws it black with no underline,
					// overriding link or underline styling carried by the text. It is applied to
					// the text the TextView now holds, and only when that text is Spannable.
					NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
					if (msg.getText() instanceof Spannable) {
						Spannable s = (Spannable) msg.getText();
						s.setSpan(mNoUnderlineSpan, 0, s.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				} else {
					// No message view was found, so the default layout replaces the content frame
					// and the lookup is repeated on it.
					View lay = getLayoutInflater().inflate(
							R.layout.voice_default_dialog_layout,
							null);
					contentLayout.removeAllViews();
					contentLayout.addView(lay);
					msg = (TextView) findViewById(R.id.default_dialog_content_txt);
					if (textSize != 0) {
						msg.setTextSize(textSize);
					}
					msg.setText(showMsg);

					NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
					if (msg.getText() instanceof Spannable) {
						Spannable s = (Spannable) msg.getText();
						s.setSpan(mNoUnderlineSpan, 0, s.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				// Returned so callers can style the view further; null comes back only for null or
				// empty input.
				return msg;
			}
		}
		return null;
	}

	public TextView showSecondMessage(CharSequence showMsg) {
		if (showMsg != null) {
			if (!"".equals(showMsg)) {
				// Overwrites message as well, so getMessage afterwards returns the second text,
				// not the first.
				message = showMsg;
				TextView msg = null;
				msg = (TextView) findViewById(R.id.default_dialog_content_txt2);

				// When the content area has no second message view, the default layout is
				// inflated again before the text is set.
				if (msg != null) {
					TextView msg1 = (TextView) findViewById(R.id.default_dialog_content_txt);
					// The first message is set to size 15 whenever a second message is shown,
					// whatever textSize holds.
					msg1.setTextSize(15);
					msg.setVisibility(View.VISIBLE);

					if (textSize != 0) {
						msg.setTextSize(textSize);
					}
					msg.setText(showMsg);
					NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
					if (msg.getText() instanceof Spannable) {
						Spannable s = (Spannable) msg.getText();
						s.setSpan(mNoUnderlineSpan, 0, s.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				} else {
					View lay = getLayoutInflater().inflate(
							R.layout.voice_default_dialog_layout,
							null);
					contentLayout.removeAllViews();
					contentLayout.addView(lay);
					msg = (TextView) findViewById(R.id.default_dialog_content_txt2);
					TextView msg1 = (TextView) findViewById(R.id.default_dialog_content_txt);
					msg1.setTextSize(15);
					msg.setVisibility(View.VISIBLE);
					if (textSize != 0) {
						msg.setTextSize(textSize);
					}
					msg.setText(showMsg);

					NoUnderlineSpan mNoUnderlineSpan = new NoUnderlineSpan();
					if (msg.getText() instanceof Spannable) {
						Spannable s = (Spannable) msg.getText();
						s.setSpan(mNoUnderlineSpan, 0, s.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
				return msg;
			}
		}
		return null;
	}

	private android.content.DialogInterface.OnClickListener negativeListener;
	private android.content.DialogInterface.OnClickListener positiveListener;

	private android.content.DialogInterface.OnClickListener prepareListener;

	/**
	 * Labels start as null; the setters ignore null and empty input, so once set a label can't be
	 * cleared.
	 */
	private String positiveText;
	private String negativeText;
	private String prepareText;

	/*
	 * 按钮接口回调
	 */
	public void setNegativeListener(
			android.content.DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setPositiveListener(
			android.content.DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setPrepareListener(
			android.content.DialogInterface.OnClickListener prepareListener) {
		this.prepareListener = prepareListener;
	}

	public void setPositiveText(String positiveText) {
		if (positiveText != null) {
			if (!"".equals(positiveText)) {
				this.positiveText = positiveText;
			}
		}

	}

	public void setNegativeText(String negativeText) {
		if (negativeText != null) {
			if (!"".equals(negativeText)) {
				this.negativeText = negativeText;
			}
		}
	}

	public void setPrepareText(String prepareText) {
		if (prepareText != null) {
			if (!"".equals(prepareText)) {
				this.prepareText = prepareText;
			}
		}
	}

	public TextView getMessageView() {
		return (TextView) findViewById(R.id.default_dialog_content_txt);
	}

	public ViewGroup getContentLayout() {
		return contentLayout;
	}

	public String getMessage() {
		return message.toString();
	}

	/**
	 * Extends UnderlineSpan only to replace its drawing: updateDrawState turns the underline off
	 * and forces black text.
	 */
	class NoUnderlineSpan extends UnderlineSpan {

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLACK);
			ds.setUnderlineText(false);
		}

	}
}
