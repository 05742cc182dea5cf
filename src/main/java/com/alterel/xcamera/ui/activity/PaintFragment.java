/*
 * Lets the user paint over a bitmap on a GL surface and hand the result back to the host activity.
 * onViewCreated loads the brush presets, binds the views and listeners, then takes the bitmap from
 * UndoRedoBitmapStore and shows it both in a plain ImageView and in the GL view. When the GL view
 * reports it is initialised, the ImageView is hidden, and from then on pressing the GL view slides
 * the controller bar away and releasing brings it back. Brush list clicks change the GL view's
 * stroke. Undo, cancel and confirm drive the GL view and the activity; confirm stores the rendered
 * bitmap back into UndoRedoBitmapStore before finishing with RESULT_OK. setTopMargin must be
 * called before the view is created, and setMode before any click, for their values to be used.
 */
package com.alterel.xcamera.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.BrushClickReport;
import com.alterel.xcamera.analytics.event.BrushFinishReport;
import com.alterel.xcamera.analytics.event.SoloBrushClickEvent;
import com.alterel.xcamera.paint.data.PaintPresets;
import com.alterel.xcamera.paint.data.UndoRedoBitmapStore;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.view.PaintGLSurfaceView;
import com.alterel.xcamera.ui.widget.HorizontalListView;
import com.alterel.xcamera.util2.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * Mosaic fragment, which contain a PaintGLSurfaceView.
 *
 */
public class PaintFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        PaintGLSurfaceView.FinishUndoRedoListener,PaintGLSurfaceView.InitFinishListener,PaintGLSurfaceView.UndoRedoStateListener{

    private PaintGLSurfaceView glView;
    private ImageButton undoButton;
    private Button cancelButton;
    private Button confirmButton;
    private LinearLayout controllerLayout;
    private ImageView bitmapView;
    private HorizontalListView paintList;
    /**
     * Top margin in pixels given to square images; it is read while onViewCreated runs, so a later
     * setTopMargin has no effect on the current layout.
     */
    private int topMargin;
    /**
     * Set only by onInitFinished; until then touches on the GL view never move the controller bar.
     */
    private boolean imageHidden = false;

    private List<Stroke> paintItems = new ArrayList<>();
    /**
     * Label of the active brush, compared with each Stroke label both to highlight the matching
     * list row and to skip setPaintItem when the same brush is clicked again.
     */
    private String currentPaintName = "mosaic_grid";
    private BrushAdapter brushAdapter;
    /**
     * One flag per preset, indexed by list position, so the brush click event is reported at most
     * once per brush for this fragment instance.
     */
    private boolean[] selectedFlags;
    /**
     * Both animators are created lazily on first use and then reused; each one cancels the other
     * before it starts.
     */
    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;
    /**
     * Set on the first confirm and never cleared, so the bitmap request and the finish reports run
     * only once.
     */
    private boolean submitted = false;
    /**
     * A value of 1 is reported as byte 1 and any other value as byte 2 in every analytics call
     * below.
     */
    private int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paint_modify, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Presets must be loaded first, because the adapter created in bindViews counts them and
        // selectedFlags is sized from them.
        initPaintItems();
        bindViews(view);
        bindListeners();
        loadBitmap();
    }

    private void loadBitmap() {
        // A null or zero-sized bitmap returns early, leaving both the preview and the GL view
        // without an image.
        Bitmap bitmap = UndoRedoBitmapStore.takeUndoBitmap();
        if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
            return;
        }
        // The preview and the GL view receive the same placement rules for the same size, so the
        // GL view sits where the preview was shown.
        applyBitmapLayout(bitmap);
        layoutForSize(bitmap.getWidth(), bitmap.getHeight(), glView);
        bitmapView.setImageBitmap(bitmap);
        glView.setImageBitmap(bitmap);
    }

    /**
     * Always replaces the ImageView's params with MATCH_PARENT. Squares get the top margin and
     * FIT_START, portrait images near 3:4 are aligned to the top with FIT_START, and every other
     * shape keeps the layout's own scale type.
     */
    private void applyBitmapLayout(Bitmap bitmap) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (bitmap.getWidth() == bitmap.getHeight()) {
            params.setMargins(0,this.topMargin,0,0);
            bitmapView.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            // Width as a percentage of height: 1080x1440 gives 75 and is aligned to the top,
            // 1080x1920 gives 56.25 and 1920x1080 gives about 177.8, so neither of those gets a
            // rule.
            float percent = (bitmap.getWidth() * 100.f) / bitmap.getHeight();
            if (Math.abs(percent - 75.f) < 10) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                bitmapView.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
        bitmapView.setLayoutParams(params);
    }

    private void initPaintItems() {
        paintItems.addAll(PaintPresets.createPresets());
        // The array length is fixed here, matching the number of presets and list positions.
        selectedFlags = new boolean[paintItems.size()];
    }

    private void bindViews(View view) {
        glView = (PaintGLSurfaceView) view.findViewById(R.id.mosaic_gl_view);
        undoButton = (ImageButton) view.findViewById(R.id.mosaic_undo);
        cancelButton = (Button) view.findViewById(R.id.mosaic_cancel);
        confirmButton = (Button) view.findViewById(R.id.mosaic_confirm);
        controllerLayout = (LinearLayout) view.findViewById(R.id.mosaic_ll_controller);
        bitmapView = (ImageView) view.findViewById(R.id.mosaic_iv);
        paintList = (HorizontalListView) view.findViewById(R.id.mosaci_paint_lv);
        brushAdapter = new BrushAdapter();
        paintList.setAdapter(brushAdapter);
    }

    private void bindListeners() {
        undoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        glView.setFinishUndoRedoListener(this);
        glView.setUndoRedoStateListener(this);
        glView.setOnInitFinishListener(this);
        glView.setOnTouchListener(this);
        controllerLayout.setOnTouchListener(this);
        paintList.setOnItemClickListener(this);
    }

    // square images get the top margin, portrait images close to 3:4 are aligned to the top,
    // landscape and other images keep the view's layout
    private void layoutForSize(int w, int h, View view) {
        // -1 is MATCH_PARENT. Unlike applyBitmapLayout, the view's params are replaced only when
        // one of the cases applies.
        boolean changed = false;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        if (w == h) {
            params.setMargins(0,this.topMargin,0,0);
            changed = true;
        } else if (w > h) {
            changed = false;
        } else {
            // For example, 900x1200 gives 75, which is within 10 of 75, so the view is aligned to
            // the top; 720x1280 gives 56.25 and the view is left untouched.
            float percent = (w * 100.f) / h;
            if (Math.abs(percent - 75.f) < 10) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                changed = true;
            }
        }
        if (changed) {
            view.setLayoutParams(params);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log("onItemClick ,position = "+position);
        // Clicks are ignored while a stroke is being drawn, so the brush cannot change in the
        // middle of a stroke.
        if (!glView.isDrawing()) {
            paintList.setSelection(position);
            // Refreshing the list makes getView recompute each row's selected state from
            // currentPaintName.
            brushAdapter.notifyDataSetChanged();
            Stroke item = paintItems.get(position);
            String paintName = item.getLabel();
            if (!currentPaintName.equals(paintName)) {
                currentPaintName = paintName;
                glView.setPaintItem(item);
            }
            if (!selectedFlags[position]){
                selectedFlags[position] = true;
                // The third action code for BrushClickReport elsewhere is 2 for undo, 1 for cancel
                // and 3 for confirm; this event instead carries the brush label.
                new SoloBrushClickEvent().reportSoloBrushClick(mode == 1 ? (byte) 1 : (byte) 2, paintName);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mosaic_undo:
                // Undo is skipped while the GL view reports it is processing; the button state
                // itself comes from onUndoRedoStateChanged.
                if (!glView.isProcessing()) {
                    glView.undo();
                    new BrushClickReport().reportBrushClick(mode == 1 ? (byte) 1 : (byte) 2, (byte) 2);
                }
                break;
            case R.id.mosaic_cancel:
                // finish only schedules the activity's end, so the report on the next line still
                // runs.
                getActivity().finish();
                new BrushClickReport().reportBrushClick(mode == 1 ? (byte) 1 : (byte) 2, (byte) 1);
                break;
            case R.id.mosaic_confirm:
                if (!submitted){
                    submitted = true;
                    // The result is delivered asynchronously: only when the GL view hands back its
                    // bitmap is it stored as the redo bitmap, and only then does the activity
                    // finish with RESULT_OK and an empty Intent.
                    glView.requestBitmap(new PaintGLSurfaceView.BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            UndoRedoBitmapStore.setRedoBitmap(bitmap);
                            Intent data = new Intent();
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    });
                    new BrushClickReport().reportBrushClick(mode == 1 ? (byte) 1 : (byte) 2, (byte) 3);

                    // Brush counts are copied, and the labels with a count above zero are joined
                    // with commas. For example {a=2, b=0, c=1} gives "a,c" or "c,a", because
                    // HashMap iteration order is unspecified; an empty map gives an empty label
                    // list.
                    HashMap<String,Integer> hashMap = new HashMap<>();
                    hashMap.putAll(glView.getBrushCounts());
                    StringBuilder stringBuilder = new StringBuilder();
                    if (hashMap.size() != 0) {
                        for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                            if ( entry.getValue() > 0) {
                                stringBuilder.append(entry.getKey() + ",");
                            }
                        }
                        // Removes the comma left after the last appended label.
                        if (stringBuilder.toString().endsWith(",")) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                    }
                    Logger.log("mosaic_confirm stringBuilder = "+stringBuilder.toString());
                    new BrushFinishReport().reportBrushFinish(mode != 1 ? (byte) 2 : (byte) 1, stringBuilder.toString());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The resume and pause calls are forwarded so the GL view follows the fragment's
        // lifecycle.
        glView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        glView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear resource
        glView.clearPaint();
    }

    @Override
    public void onUndoFinished(boolean undoEnabled) {

    }

    @Override
    public void onRedoFinished(boolean redoEnabled) {

    }

    @Override
    public void onUndoRedoStateChanged(boolean undoEnabled, boolean redoEnabled) {
        // Only the undo button exists, so the redo state is not used here.
        if (undoEnabled) {
            undoButton.setEnabled(true);
        } else {
            undoButton.setEnabled(false);
        }
    }

    @Override
    public void onInitFinished() {
        // The static preview is removed once the GL view can draw the bitmap itself, and this also
        // turns on touch-driven hiding of the controller.
        bitmapView.setVisibility(View.GONE);
        imageHidden = true;
    }

    /**
     * One row per preset, by position. The row icon uses the stroke's getThickness value as a
     * drawable resource id, and a row is selected when its label equals currentPaintName.
     */
    class BrushAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paintItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in the tag instead of looking up child
            // views again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.item_paint, null);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_item_paint);
                viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item_paint);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Stroke item = paintItems.get(position);
            viewHolder.iconView.setImageResource(item.getThickness());
            viewHolder.itemLayout.setSelected(PaintFragment.this.currentPaintName.equals(item.getLabel()));

            return convertView;
        }
    }

    class ViewHolder {
        ImageView iconView;
        RelativeLayout itemLayout;
    }

    private void hideController() {
        // The slide distance is the height measured on the first call; it stays stored in the
        // animator for later runs.
        int height = controllerLayout.getMeasuredHeight();
        if (hideAnimator == null) {
            hideAnimator = ObjectAnimator.ofFloat(controllerLayout, "translationY", 0, height);
            hideAnimator.setDuration(100);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // GONE after sliding out, so the bar no longer takes touches or layout space.
                    controllerLayout.setVisibility(View.GONE);
                    controllerLayout.clearAnimation();
                }
            });
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        hideAnimator.setTarget(controllerLayout);
        hideAnimator.start();
    }

    private void showController() {
        int height = controllerLayout.getMeasuredHeight();
        if (showAnimator == null) {
            showAnimator = ObjectAnimator.ofFloat(controllerLayout, "translationY", height, 0);
            showAnimator.setDuration(100);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The bar must be made visible again at the start, because the hide animation
                    // left it GONE.
                    controllerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    controllerLayout.clearAnimation();
                }
            });
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        showAnimator.setTarget(controllerLayout);
        showAnimator.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean value = false;
        switch (v.getId()) {
            // Touches on the controller bar are consumed so they do not reach the GL view beneath
            // it.
            case R.id.mosaic_ll_controller:
                value = true;
                break;
            case R.id.mosaic_gl_view:
                if (imageHidden) {
                    // Masking removes the pointer index, so secondary-finger pointer events fall
                    // through and only the first press and the final release or cancel move the
                    // bar.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            hideController();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            showController();
                            break;
                    }
                }
                break;
        }
        // Returning false for the GL view lets the view's own touch handling still draw the
        // stroke.
        return value;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }
}
