/*
 * Stand-in for the tooltip library it.sephiroth.android.library.tooltip (target-tooltip-library
 * 1.3.x, not served): a small working tooltip. The text is shown in a view added over the
 * activity's content, next to an anchor view or a point in the window, after the show delay; it
 * closes by its policy (a touch inside or outside, once the activate delay has passed, or the
 * timeout) and tells the callback. It draws no arrow and no overlay.
 */
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Tooltip {
    private static final List<TooltipViewImpl> sTooltips = new ArrayList<>();

    private Tooltip() {
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public interface Callback {
        /** The tooltip closed: by a touch (fromUser), inside its text (containsTouch), or by its timeout. */
        void onTooltipClose(TooltipView tooltipView, boolean fromUser, boolean containsTouch);

        /** The tooltip could not be shown (no activity to show it in). */
        void onTooltipFailed(TooltipView tooltipView);

        void onTooltipShown(TooltipView tooltipView);

        void onTooltipHidden(TooltipView tooltipView);
    }

    public interface TooltipView {
        void show();

        int getTooltipId();
    }

    /** Whether a touch inside and outside the tooltip closes it, and whether that touch is consumed. */
    public static class ClosePolicy {
        boolean insideClose;
        boolean insideConsume;
        boolean outsideClose;
        boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        final int id;
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int styleId;
        int maxWidth;
        Callback callback;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.anchorPoint = null;
            this.gravity = gravity;
            return this;
        }

        /** Anchors at a point in the activity's window. */
        public Builder anchor(Point point, Gravity gravity) {
            this.anchorView = null;
            this.anchorPoint = new Point(point);
            this.gravity = gravity;
            return this;
        }

        /** @param timeout milliseconds after which the tooltip closes by itself; 0 for never */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        /** Touches are ignored until this many milliseconds after the tooltip shows. */
        public Builder activateDelay(long delay) {
            this.activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            this.showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /** A TextView style for the text (text appearance, colours, background, padding). */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(findActivity(context), builder);
    }

    /** Removes every tooltip shown or waiting to show in the context's activity. */
    public static void removeAll(Context context) {
        Activity activity = findActivity(context);
        List<TooltipViewImpl> removed = new ArrayList<>();
        synchronized (sTooltips) {
            for (TooltipViewImpl tooltip : sTooltips) {
                if (tooltip.activity == activity) {
                    removed.add(tooltip);
                }
            }
        }
        for (TooltipViewImpl tooltip : removed) {
            tooltip.remove(false, false, false);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The text in a full-window layer over the activity's content, which sees every touch first. */
    private static final class TooltipViewImpl implements TooltipView {
        private final Activity activity;
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private FrameLayout layer;
        private TextView textView;
        private long shownAt = -1;
        private boolean closing;
        private boolean removed;

        TooltipViewImpl(Activity activity, Builder builder) {
            this.activity = activity;
            this.builder = builder;
        }

        @Override
        public int getTooltipId() {
            return builder.id;
        }

        @Override
        public void show() {
            if (activity == null || activity.isFinishing()) {
                if (builder.callback != null) {
                    builder.callback.onTooltipFailed(this);
                }
                return;
            }
            synchronized (sTooltips) {
                sTooltips.add(this);
            }
            handler.postDelayed(this::attach, builder.showDelay);
        }

        private void attach() {
            if (removed) {
                return;
            }
            layer = new FrameLayout(activity) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    return onTouch(event);
                }
            };
            textView = new TextView(activity, null, 0, builder.styleId);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            if (textView.getBackground() == null) {
                textView.setBackgroundColor(Color.DKGRAY);
                textView.setTextColor(Color.WHITE);
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            layer.addView(textView, place(decor));
            decor.addView(layer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shownAt = SystemClock.uptimeMillis();
            if (builder.callback != null) {
                builder.callback.onTooltipShown(this);
            }
            if (builder.closeTimeout > 0) {
                handler.postDelayed(() -> remove(true, false, false), builder.closeTimeout);
            }
        }

        /** Layout params putting the text beside the anchor on the builder's side, inside the window. */
        private FrameLayout.LayoutParams place(ViewGroup decor) {
            int[] origin = new int[2];
            decor.getLocationInWindow(origin);
            int x;
            int y;
            int anchorWidth = 0;
            int anchorHeight = 0;
            if (builder.anchorView != null) {
                int[] location = new int[2];
                builder.anchorView.getLocationInWindow(location);
                x = location[0] - origin[0];
                y = location[1] - origin[1];
                anchorWidth = builder.anchorView.getWidth();
                anchorHeight = builder.anchorView.getHeight();
            } else if (builder.anchorPoint != null) {
                x = builder.anchorPoint.x - origin[0];
                y = builder.anchorPoint.y - origin[1];
            } else {
                x = decor.getWidth() / 2;
                y = decor.getHeight() / 2;
            }
            int widthLimit = decor.getWidth() > 0 ? decor.getWidth() : Integer.MAX_VALUE / 2;
            textView.measure(View.MeasureSpec.makeMeasureSpec(widthLimit, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();
            int left;
            int top;
            switch (builder.gravity) {
                case LEFT:
                    left = x - width;
                    top = y + (anchorHeight - height) / 2;
                    break;
                case RIGHT:
                    left = x + anchorWidth;
                    top = y + (anchorHeight - height) / 2;
                    break;
                case BOTTOM:
                    left = x + (anchorWidth - width) / 2;
                    top = y + anchorHeight;
                    break;
                case CENTER:
                    left = x + (anchorWidth - width) / 2;
                    top = y + (anchorHeight - height) / 2;
                    break;
                case TOP:
                default:
                    left = x + (anchorWidth - width) / 2;
                    top = y - height;
                    break;
            }
            if (decor.getWidth() > 0) {
                left = Math.min(left, decor.getWidth() - width);
            }
            if (decor.getHeight() > 0) {
                top = Math.min(top, decor.getHeight() - height);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Math.max(0, left);
            params.topMargin = Math.max(0, top);
            return params;
        }

        /**
         * A touch that starts inside or outside the text closes the tooltip if the policy says so
         * (once the activate delay has passed), and is consumed or passed on to the views below
         * as the policy says.
         */
        private boolean onTouch(MotionEvent event) {
            if (removed || closing) {
                return false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
                return false;
            }
            boolean inside = event.getX() >= textView.getLeft() && event.getX() < textView.getRight()
                    && event.getY() >= textView.getTop() && event.getY() < textView.getBottom();
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) {
                // Removed after this touch is dispatched, not while the window walks its views.
                closing = true;
                handler.post(() -> remove(true, true, inside));
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }

        /** Takes the tooltip off the screen; closed says whether the callback hears it as closed. */
        void remove(boolean closed, boolean fromUser, boolean containsTouch) {
            if (removed) {
                return;
            }
            removed = true;
            handler.removeCallbacksAndMessages(null);
            synchronized (sTooltips) {
                sTooltips.remove(this);
            }
            boolean wasShown = layer != null && layer.getParent() != null;
            if (wasShown) {
                ((ViewGroup) layer.getParent()).removeView(layer);
            }
            if (builder.callback != null) {
                if (closed) {
                    builder.callback.onTooltipClose(this, fromUser, containsTouch);
                }
                if (wasShown) {
                    builder.callback.onTooltipHidden(this);
                }
            }
        }
    }
}
