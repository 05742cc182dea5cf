/*
 * Sticker and text editor drawn as a single layer. Each item in items has a centre, a scale and
 * either a text or a bitmap, and measureItem recomputes its hit box on every draw and hit test.
 * Touches select, move, scale or delete the selected item, and a tap on a text item starts
 * editing. While editing, the bottom EditText is shown and every keystroke goes into that item;
 * finishEditing keeps the result, cancelEditing restores the old text. Changes to the items are
 * reported through Callback and editing steps through OnStateChangListener.
 */
package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer of text bubbles and sticker bitmaps over the picture. A touch on an item selects it and
 * drags it; the round handle at its bottom right scales it, the one at its top left removes it. A
 * tap on a selected text opens it for editing in the input line at the bottom. The layer draws
 * itself, so a drawing-cache capture of its parent holds the items.
 */
public class DecorateTextView extends RelativeLayout {

    /**
     * onEditStart and onEditEnd bracket each edit, and onContentChanged follows every change to
     * the input's text while an item is being edited.
     */
    public interface OnStateChangListener {
        void onEditStart();

        void onEditEnd();

        void onContentChanged();
    }

    /**
     * Called when a sticker is added, an item is removed, a move or scale ends, or an edit is
     * kept.
     */
    public interface Callback {
        void onContentChanged();
    }

    /**
     * A text item has a null bitmap and a sticker has null text. x and y are the centre in view
     * pixels, and scale multiplies both the drawing and the bounds.
     */
    private static class Item {
        String text;
        Bitmap bitmap;
        float x;
        float y;
        float scale = 1.0f;
        /**
         * Filled in by measureItem and only current right after it runs.
         */
        final RectF bounds = new RectF();
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_SCALE = 2;

    /**
     * List order is paint order: later items are drawn over earlier ones.
     */
    private final List<Item> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float handleRadius;
    private final EditText input;
    /**
     * editing is the text item that the input writes into; beginEdit also makes it the selected
     * item.
     */
    private Item selected;
    private Item editing;
    /**
     * Null when the edit began on an empty text, which marks the item as new for cancelEditing.
     */
    private String textBeforeEdit;
    private int touchMode = TOUCH_NONE;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Reference for the scale gesture: the finger's distance from the item's centre and the item's
     * scale at touch down.
     */
    private float startDistance;
    private float startScale;
    private OnStateChangListener stateListener;
    private Callback callback;

    public DecorateTextView(Context context) {
        this(context, null);
    }

    public DecorateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        // Handles are 10dp circles, but a touch counts as hitting one within twice that radius.
        handleRadius = 10 * density;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bubblePaint.setColor(0x66000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        handlePaint.setColor(Color.WHITE);

        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setBackgroundColor(Color.WHITE);
        input.setTextColor(Color.BLACK);
        input.setVisibility(GONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes only reach an item while one is being edited; setText calls made
                // while editing is null are ignored.
                if (editing != null) {
                    editing.text = s.toString();
                    invalidate();
                    if (stateListener != null) {
                        stateListener.onContentChanged();
                    }
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only Done, keeps the typed text.
                finishEditing();
                return true;
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The input sits along the bottom and is drawn after the items by super.dispatchDraw, so
        // it covers any item under it.
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(input, params);
    }

    public void setOnStateChangListener(OnStateChangListener listener) {
        stateListener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Adds an empty text in the middle and opens it for typing.
     */
    public void startTextEdit() {
        // Any current edit is closed first, so at most one item is being edited.
        finishEditing();
        Item item = new Item();
        item.text = "";
        item.x = getWidth() / 2f;
        item.y = getHeight() / 2f;
        items.add(item);
        // beginEdit sees an empty text and records no previous text, so cancelling removes this
        // new item.
        beginEdit(item);
    }

    public void addSticker(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Adding a sticker keeps and closes any open edit, then selects the sticker without
        // opening the input.
        finishEditing();
        Item item = new Item();
        item.bitmap = bitmap;
        item.x = getWidth() / 2f;
        item.y = getHeight() / 2f;
        items.add(item);
        selected = item;
        invalidate();
        notifyChanged();
    }

    /**
     * Keeps what was typed (an empty text is dropped) and leaves no item selected.
     */
    public void finishEditing() {
        if (editing != null) {
            Item item = editing;
            // endEdit runs before the removal, so the input is hidden and onEditEnd fires even for
            // a dropped text. Text made only of whitespace counts as empty.
            endEdit();
            if (TextUtils.isEmpty(item.text.trim())) {
                items.remove(item);
            }
            notifyChanged();
        }
        selected = null;
        invalidate();
    }

    /**
     * Drops what was typed: a new text is removed, an edited one gets its old text back.
     */
    public void cancelEditing() {
        if (editing != null) {
            Item item = editing;
            endEdit();
            if (textBeforeEdit == null) {
                items.remove(item);
            } else {
                item.text = textBeforeEdit;
            }
        }
        selected = null;
        invalidate();
    }

    public boolean isNormalState() {
        return editing == null;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean hasText() {
        for (Item item : items) {
            // Stickers have null text, and texts made only of whitespace do not count.
            if (item.text != null && !TextUtils.isEmpty(item.text.trim())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSticker() {
        for (Item item : items) {
            if (item.bitmap != null) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // An open edit is ended first, so the keyboard and input go away and onEditEnd fires.
        if (editing != null) {
            endEdit();
        }
        items.clear();
        selected = null;
        invalidate();
    }

    public void pause() {
        // Only the keyboard is hidden; the edit stays open, and resume shows the keyboard again.
        hideKeyboard();
    }

    public void resume() {
        if (editing != null) {
            showKeyboard();
        }
    }

    private void beginEdit(Item item) {
        // editing is set before setText, so the watcher already writes the same text back and
        // calls onContentChanged before onEditStart.
        editing = item;
        selected = item;
        textBeforeEdit = item.text.length() == 0 ? null : item.text;
        input.setText(item.text);
        // Puts the cursor at the end of the existing text.
        input.setSelection(item.text.length());
        input.setVisibility(VISIBLE);
        input.requestFocus();
        showKeyboard();
        invalidate();
        if (stateListener != null) {
            stateListener.onEditStart();
        }
    }

    private void endEdit() {
        // Cleared first so that later changes to the input no longer reach the item.
        editing = null;
        hideKeyboard();
        input.setVisibility(GONE);
        if (stateListener != null) {
            stateListener.onEditEnd();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void notifyChanged() {
        if (callback != null) {
            callback.onContentChanged();
        }
    }

    /**
     * Sets bounds in view pixels around the centre. At density 2, with a 48px text size and a
     * 100px text width, halfW = 50 + 16 = 66 and halfH = 24 + 16 = 40; at scale 1.5 the box is
     * 198x120. The max with the text size keeps a text's box at least as wide as it is tall.
     */
    private void measureItem(Item item) {
        float halfW;
        float halfH;
        if (item.bitmap != null) {
            halfW = item.bitmap.getWidth() / 2f;
            halfH = item.bitmap.getHeight() / 2f;
        } else {
            halfW = Math.max(textPaint.measureText(item.text), textPaint.getTextSize()) / 2f + 8 * density;
            halfH = textPaint.getTextSize() / 2f + 8 * density;
        }
        item.bounds.set(item.x - halfW * item.scale, item.y - halfH * item.scale,
                item.x + halfW * item.scale, item.y + halfH * item.scale);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Item item : items) {
            measureItem(item);
            canvas.save();
            // Scaling about the centre lets each item be drawn at its unscaled size.
            canvas.scale(item.scale, item.scale, item.x, item.y);
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, item.x - item.bitmap.getWidth() / 2f,
                        item.y - item.bitmap.getHeight() / 2f, null);
            } else {
                // The unscaled half size is recovered from the bounds, padding included.
                float halfW = item.bounds.width() / 2f / item.scale;
                float halfH = item.bounds.height() / 2f / item.scale;
                canvas.drawRoundRect(new RectF(item.x - halfW, item.y - halfH, item.x + halfW, item.y + halfH),
                        8 * density, 8 * density, bubblePaint);
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                // Ascent is negative, so subtracting half of ascent plus descent puts the middle
                // of the glyphs on item.y.
                canvas.drawText(item.text, item.x, item.y - (fm.ascent + fm.descent) / 2f, textPaint);
            }
            canvas.restore();
            // The frame and handles are drawn after restore, so their line width and size stay the
            // same at any scale. The top-left handle removes the item and the bottom-right one
            // scales it.
            if (item == selected) {
                canvas.drawRect(item.bounds, framePaint);
                canvas.drawCircle(item.bounds.left, item.bounds.top, handleRadius, handlePaint);
                canvas.drawCircle(item.bounds.right, item.bounds.bottom, handleRadius, handlePaint);
            }
        }
        // Children, that is the input line, are drawn over the items.
        super.dispatchDraw(canvas);
    }

    private Item findItem(float x, float y) {
        // The search runs from the top of the paint order, so the item drawn on top is the one
        // hit.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            measureItem(item);
            if (item.bounds.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    private static boolean near(float x, float y, float cx, float cy, float radius) {
        return Math.hypot(x - cx, y - cy) <= radius;
    }

    /**
     * Touches that reach no item go on to the views below, and end the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = TOUCH_NONE;
                if (selected != null) {
                    // Handles are tested against fresh bounds. The delete handle is tested first,
                    // so on a tiny item where both handles are in reach, deletion wins.
                    measureItem(selected);
                    if (near(x, y, selected.bounds.left, selected.bounds.top, handleRadius * 2)) {
                        // Deleting the text being edited ends the edit first, so the input and
                        // keyboard go away.
                        if (selected == editing) {
                            endEdit();
                        }
                        items.remove(selected);
                        selected = null;
                        invalidate();
                        notifyChanged();
                        return true;
                    }
                    if (near(x, y, selected.bounds.right, selected.bounds.bottom, handleRadius * 2)) {
                        touchMode = TOUCH_SCALE;
                        // At least 1, so the scale ratio never divides by zero. A touch 100px from
                        // the centre at scale 1, dragged out to 150px, gives scale 1.5.
                        startDistance = (float) Math.max(1, Math.hypot(x - selected.x, y - selected.y));
                        startScale = selected.scale;
                        return true;
                    }
                }
                Item hit = findItem(x, y);
                // Returning false on DOWN hands the rest of this gesture to the views below. On
                // the way, any edit is kept and closed and the selection is cleared.
                if (hit == null) {
                    if (editing != null || selected != null) {
                        finishEditing();
                    }
                    return false;
                }
                // A touch on another item keeps and closes the current edit. finishEditing clears
                // selected, which is set again just below.
                if (editing != null && hit != editing) {
                    finishEditing();
                }
                selected = hit;
                touchMode = TOUCH_MOVE;
                lastX = downX = x;
                lastY = downY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (selected == null) {
                    return false;
                }
                if (touchMode == TOUCH_MOVE) {
                    selected.x += x - lastX;
                    selected.y += y - lastY;
                } else if (touchMode == TOUCH_SCALE) {
                    float distance = (float) Math.hypot(x - selected.x, y - selected.y);
                    // An item can never shrink below a fifth of its size.
                    selected.scale = Math.max(0.2f, startScale * distance / startDistance);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (selected == null) {
                    return false;
                }
                // A tap is a move-touch that ends within 8dp of where it began. Stickers have null
                // text, so tapping one only selects it.
                boolean tap = touchMode == TOUCH_MOVE && near(x, y, downX, downY, 8 * density);
                // A tap on the text already being edited changes nothing.
                if (tap && selected.text != null && editing == null) {
                    beginEdit(selected);
                } else if (!tap && touchMode != TOUCH_NONE) {
                    notifyChanged();
                }
                touchMode = TOUCH_NONE;
                return true;
            }
            default:
                // Other actions are claimed only while a move or scale is under way.
                return touchMode != TOUCH_NONE;
        }
    }
}
