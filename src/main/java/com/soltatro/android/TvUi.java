/*
 * Builds state-dependent button backgrounds, turns a view into a single focus stop, lets a text
 * field pass D-pad focus to its configured neighbour when the caret sits at the text edge, and
 * remembers per page which view last held focus. In FocusMemory, begin switches the page and reads
 * the key to restore, add registers the page's views and records each focus change, and restore
 * later focuses the remembered view or the first default one. save and load carry the page-to-key
 * map through a Bundle.
 */
package com.soltatro.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class TvUi {
    private TvUi() {
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the order disabled, focused,
     * catch-all matters: a disabled view never shows the focused look. destructive changes the
     * focused and normal fills; favorite changes only the normal fill and stroke. The whole list
     * sits under a translucent ripple with no mask.
     */
    static Drawable background(Context context, boolean destructive, boolean favorite) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable disabled = KaaUi.background(context, 0xff101915, 16);
        disabled.setStroke(KaaUi.dp(context, 1), 0xff24382d);
        // A negated attribute matches when the view is not enabled.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        GradientDrawable focused = KaaUi.background(context, destructive ? 0xff3ef0a0 : 0xff173a2d, 16);
        focused.setStroke(KaaUi.dp(context, 3), destructive ? 0xfff3f6f4 : 0xff3ef0a0);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable normal = KaaUi.background(context, destructive ? 0xff19c37d : favorite ? 0xff103324 : 0xff101915, 16);
        normal.setStroke(KaaUi.dp(context, 1), favorite ? 0xff19c37d : 0xff24382d);
        // The empty state set matches every state, so it must be added last or it would hide the
        // entries above.
        states.addState(new int[0], normal);
        return new RippleDrawable(ColorStateList.valueOf(0x333ef0a0), states, null);
    }

    /**
     * The fresh generated id replaces any existing id, so the view can be named in nextFocus ids
     * and found with findViewById. For a group, FOCUS_BLOCK_DESCENDANTS stops children from taking
     * focus, so the whole group is one focus stop.
     */
    static void focusable(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setId(View.generateViewId());
        view.setStateListAnimator(null);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * The listener consumes a key only when it actually moves focus. Every other case returns
     * false, which leaves normal caret movement and the default focus search in place. blocked is
     * asked on each key press, so callers can switch this behaviour off at any time.
     */
    static void editorNavigation(EditText field, BooleanSupplier blocked) {
        field.setOnKeyListener((view, keyCode, event) -> {
            boolean rtl = LocaleIds.rtl(AppLanguage.current());
            int nextKey = rtl ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            // Left-to-right layouts exit from caret position 0 with DPAD_LEFT. Right-to-left
            // layouts exit with DPAD_RIGHT from the text's right edge: its end when the text runs
            // left to right, position 0 when it runs right to left.
            Layout layout = field.getLayout();
            // Before the first layout pass the layout is null, and the text is then treated as
            // left to right.
            boolean rtlText = layout != null && layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT;
            // Example: in a right-to-left UI with the left-to-right text "abc", exitEdge is 3.
            // With right-to-left text, or in any left-to-right UI, exitEdge is 0.
            int exitEdge = rtl && !rtlText ? field.length() : 0;
            // The key must be a plain key-down with no modifiers, and the selection must be empty
            // and sit at the exit edge. A selected range or a caret elsewhere keeps normal
            // editing.
            if (keyCode != nextKey || event.getAction() != KeyEvent.ACTION_DOWN
                    || !event.hasNoModifiers() || blocked.getAsBoolean()
                    || field.getSelectionStart() != exitEdge || field.getSelectionEnd() != exitEdge) {
                return false;
            }
            // NO_ID means no neighbour was set in that direction.
            int target = rtl ? field.getNextFocusRightId() : field.getNextFocusLeftId();
            if (target == View.NO_ID) {
                return false;
            }
            View next = field.getRootView().findViewById(target);
            // Returns true only when focus really moved. A hidden, disabled or unfocusable target
            // lets the event fall through.
            return next != null && next.isEnabled() && next.isShown()
                    && next.isFocusable() && next.requestFocus();
        });
    }

    /**
     * remembered maps each page name to the key of its last focused view, lasts across pages and
     * is saved. views holds only the current page's views and is cleared by begin. revision rises
     * on each begin, so restores posted for an earlier page are dropped.
     */
    static final class FocusMemory {
        private final Map<String, String> remembered = new LinkedHashMap<>();
        private final LinkedHashMap<String, View> views = new LinkedHashMap<>();
        private String page = "";
        private String firstContent = "";
        private String pendingRestore = "";
        private long revision;

        /**
         * remember must run while page and views still belong to the old page, so the fallback's
         * key is stored under the page being left. Only then does the page switch and its pending
         * key get read, which is "" if none is stored.
         */
        void begin(String name, View fallback) {
            remember(fallback);
            page = name;
            pendingRestore = remembered.getOrDefault(name, "");
            views.clear();
            firstContent = "";
            revision++;
        }

        /**
         * Linear search by identity. It returns "" for null or for a view not registered on the
         * current page.
         */
        String keyOf(View view) {
            if (view == null) {
                return "";
            }
            for (Map.Entry<String, View> entry : views.entrySet()) {
                if (entry.getValue() == view) {
                    return entry.getKey();
                }
            }
            return "";
        }

        /**
         * A view that is not registered leaves the stored entry unchanged.
         */
        void remember(View view) {
            String key = keyOf(view);
            if (!key.isEmpty()) {
                remembered.put(page, key);
            }
        }

        /**
         * The fallback's key is recorded first, so the focus at save time is included under
         * "tv_focus".
         */
        void save(Bundle outState, View fallback) {
            remember(fallback);
            Bundle preferences = new Bundle();
            for (Map.Entry<String, String> entry : remembered.entrySet()) {
                preferences.putString(entry.getKey(), entry.getValue());
            }
            outState.putBundle("tv_focus", preferences);
        }

        /**
         * Entries are merged into the map rather than replacing it. Null values are skipped, and a
         * missing state or bundle changes nothing.
         */
        void load(Bundle state) {
            if (state == null) {
                return;
            }
            Bundle preferences = state.getBundle("tv_focus");
            if (preferences == null) {
                return;
            }
            for (String key : preferences.keySet()) {
                String value = preferences.getString(key);
                if (value != null) {
                    remembered.put(key, value);
                }
            }
        }

        /**
         * Duplicate keys get numbered suffixes. Adding "item" three times yields "item", "item#2"
         * and "item#3". The first view added with selectByDefault becomes the default. The
         * listener captures the page at add time, so focus is recorded under the page that
         * registered the view. It also replaces any focus listener the view already had.
         */
        String add(String key, View view, boolean selectByDefault) {
            String unique = key;
            int suffix = 2;
            while (views.containsKey(unique)) {
                unique = key + "#" + suffix++;
            }
            views.put(unique, view);
            if (selectByDefault && firstContent.isEmpty()) {
                firstContent = unique;
            }
            String owner = page;
            String captured = unique;
            view.setOnFocusChangeListener((focused, hasFocus) -> {
                if (hasFocus) {
                    remembered.put(owner, captured);
                }
            });
            return unique;
        }

        /**
         * Returns null when there is no default or its key is no longer in views.
         */
        View firstContent() {
            return views.get(firstContent);
        }

        /**
         * Only views is pruned; remembered and firstContent are not changed. The removed views can
         * no longer be found by keyOf, restore or restoreKey.
         */
        void removePrefix(String prefix) {
            views.keySet().removeIf(key -> key.startsWith(prefix));
        }

        /**
         * Page, target and revision are captured now, and the focus request is posted to run
         * later. It is skipped if begin ran in between or the fallback was detached. A missing,
         * hidden or unfocusable target falls back to the default view, which is checked only for
         * being shown.
         */
        void restore(View fallback) {
            long token = revision;
            String expectedPage = page;
            String target = pendingRestore;
            fallback.post(() -> {
                if (token != revision || !expectedPage.equals(page) || !fallback.isAttachedToWindow()) {
                    return;
                }
                View candidate = views.get(target);
                if (candidate == null || !candidate.isShown() || !candidate.isFocusable()) {
                    candidate = firstContent();
                }
                if (candidate != null && candidate.isShown()) {
                    candidate.requestFocus();
                }
            });
        }

        /**
         * Focuses the view at once, without posting. If the key is unknown it uses fallback, and
         * nothing happens when both are null.
         */
        void restoreKey(String key, View fallback) {
            View target = views.get(key);
            if (target == null) {
                target = fallback;
            }
            if (target != null) {
                target.requestFocus();
            }
        }
    }
}
