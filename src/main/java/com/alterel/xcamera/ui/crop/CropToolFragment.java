/*
 * Lets the user crop a bitmap passed in its arguments, using rotate, mirror, free or fixed-ratio
 * frames, and hands the result back to whichever editor fragment sits in the pictureEditorFragment
 * container. onCreateView inflates the layout, bindViews reads the arguments and finds the views,
 * and setListeners routes every button to onClick. onClick drives the CropView and records the
 * rotation, mirror and ratio choices in byte fields, which a CutPageReport sends after a confirm.
 * Cancel, confirm and onDestroy each look up the host fragment and branch on whether it is an
 * EditorHostFragment or a PicEditFragment; with any other host they do nothing.
 */
package com.alterel.xcamera.ui.crop;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.CutPageReport;
import com.alterel.xcamera.ui.activity.EditorHostFragment;
import com.alterel.xcamera.ui.activity.PicEditFragment;
import com.alterel.xcamera.ui.widget.CropView;

public class CropToolFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private TextView cancelText;
    private TextView restoreText;
    private TextView confirmText;
    private ImageView rotateButton;
    private ImageView mirrorButton;
    private ImageView freestyleButton;
    private ImageView ratio1x1Button;
    private ImageView ratio3x4Button;
    private ImageView ratio4x3Button;
    private ImageView ratio9x16Button;
    private ImageView ratio16x9Button;

    private CropView cropView;
    private Bitmap bitmap;

    /**
     * The ratio button currently highlighted, starting as freestyleButton. onClick clears this one
     * before selecting another, so only one ratio button stays highlighted.
     */
    private View selectedView;

    // Values reported when the crop is confirmed.
    private byte sourceType = 1;
    /**
     * rotation and mirror start at 2 and switch to 1 on the first rotate or mirror tap. Nothing
     * sets them back, not even restore, so they record whether the action was ever used.
     */
    private byte rotation = 2;
    private byte mirror = 2;
    /**
     * Code of the last chosen frame: 1 for free, 2 for 1:1, 3 for 3:4, 4 for 4:3, 5 for 9:16 and
     * 16 for 16:9.
     */
    private byte ratioType = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_crop_layout, null);
        // Views are bound before listeners are set, because setListeners dereferences the fields
        // that bindViews fills.
        bindViews();
        setListeners();
        return rootLayout;
    }

    private void bindViews() {
        // Needs arguments holding a Bitmap under "bitmap"; if no arguments were set, getArguments
        // returns null and this line throws. A missing "src" byte reads as 0, which replaces the
        // field's default of 1.
        Bundle arguments = getArguments();
        bitmap = (Bitmap) arguments.getParcelable("bitmap");
        cropView = (CropView) findView(R.id.crop_crop_view);
        cropView.setBitmap(bitmap);

        sourceType = arguments.getByte("src");

        cancelText = (TextView) findView(R.id.crop_cancel_tv);
        restoreText = (TextView) findView(R.id.crop_restore_tv);
        confirmText = (TextView) findView(R.id.crop_confirm_tv);
        rotateButton = (ImageView) findView(R.id.crop_rotate_iv);
        mirrorButton = (ImageView) findView(R.id.crop_mirror_iv);
        freestyleButton = (ImageView) findView(R.id.crop_freestyle_iv);
        // Freestyle is the starting frame mode, matching the initial ratioType of 1.
        freestyleButton.setSelected(true);
        selectedView = freestyleButton;
        ratio1x1Button = (ImageView) findView(R.id.crop_1_1_iv);
        ratio3x4Button = (ImageView) findView(R.id.crop_3_4_iv);
        ratio4x3Button = (ImageView) findView(R.id.crop_4_3_iv);
        ratio9x16Button = (ImageView) findView(R.id.crop_9_16_iv);
        ratio16x9Button = (ImageView) findView(R.id.crop_16_9_iv);
    }

    private void setListeners() {
        cancelText.setOnClickListener(this);
        restoreText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        mirrorButton.setOnClickListener(this);
        freestyleButton.setOnClickListener(this);
        ratio3x4Button.setOnClickListener(this);
        ratio1x1Button.setOnClickListener(this);
        ratio4x3Button.setOnClickListener(this);
        ratio9x16Button.setOnClickListener(this);
        ratio16x9Button.setOnClickListener(this);
    }

    private View findView(int id) {
        return rootLayout.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_cancel_tv:
                // Same host lookup as cancelEdit: the host is asked to remove this fragment, and
                // no crop result is passed back.
                Fragment fragmentC = getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
                if(fragmentC instanceof EditorHostFragment) {
                    ((EditorHostFragment)getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment)).removeCropFragment();
                } else if(fragmentC instanceof PicEditFragment) {
                    ((PicEditFragment)getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment)).removeCropFragment();
                }
                break;
            // Restore returns the highlight to freestyle and resets the crop view, but leaves
            // ratioType, rotation and mirror as they were.
            case R.id.crop_restore_tv:
                if(selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = freestyleButton;
                selectedView.setSelected(true);
                cropView.reset();
                break;
            case R.id.crop_confirm_tv:
                // The crop is delivered to the host first, and the report then carries the flags
                // as they stand at this moment.
                confirmEdit();
                new CutPageReport().reportCutPage(sourceType, rotation, mirror, ratioType);
                break;
            case R.id.crop_rotate_iv:
                cropView.rotateLeft();
                rotation = 1;
                break;
            case R.id.crop_mirror_iv:
                cropView.flipHorizontal();
                mirror = 1;
                break;

            // Each ratio case calls setAspectRatio only when its button is not already
            // highlighted, so a repeat tap makes no call. ratioType is set either way.
            case R.id.crop_freestyle_iv:
                if(!freestyleButton.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = freestyleButton;
                    selectedView.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._FREE_STYLE, true);
                }
                ratioType = 1;
                break;
            case R.id.crop_1_1_iv:
                if(!ratio1x1Button.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = ratio1x1Button;
                    ratio1x1Button.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._1_1, true);
                }
                ratioType = 2;
                break;
            case R.id.crop_3_4_iv:
                if(!ratio3x4Button.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = ratio3x4Button;
                    selectedView.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._3_4, true);
                }
                ratioType = 3;
                break;
            case R.id.crop_4_3_iv:
                if(!ratio4x3Button.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = ratio4x3Button;
                    selectedView.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._4_3, true);
                }
                ratioType = 4;
                break;
            case R.id.crop_9_16_iv:
                if(!ratio9x16Button.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = ratio9x16Button;
                    selectedView.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._9_16, true);
                }
                ratioType = 5;
                break;
            case R.id.crop_16_9_iv:
                if(!ratio16x9Button.isSelected()) {
                    if(selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = ratio16x9Button;
                    selectedView.setSelected(true);
                    cropView.setAspectRatio(CropView.AspectRatio._16_9, true);
                }
                ratioType = 16;
                break;
            default:
                break;
        }
    }

    /**
     * Public entry for closing without a result; it does the same host lookup and removal as the
     * cancel button.
     */
    public void cancelEdit() {
        Fragment fragmentC = getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
        if(fragmentC instanceof EditorHostFragment) {
            ((EditorHostFragment)getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment)).removeCropFragment();
        } else if(fragmentC instanceof PicEditFragment) {
            ((PicEditFragment)getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment)).removeCropFragment();
        }
    }

    /**
     * Crops once and passes the image to the host before asking it to remove this fragment.
     * EditorHostFragment receives it through onCropResult, PicEditFragment through replaceBitmap.
     */
    public void confirmEdit() {
        Fragment fragmentC = getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
        if(fragmentC instanceof EditorHostFragment) {
            EditorHostFragment editorHost = (EditorHostFragment) getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
            editorHost.onCropResult(cropView.getCropImage());
            editorHost.removeCropFragment();
        } else if(fragmentC instanceof PicEditFragment) {
            PicEditFragment picEdit = (PicEditFragment) getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
            picEdit.replaceBitmap(cropView.getCropImage());
            picEdit.removeCropFragment();
        }
    }

    /**
     * Recycles the argument bitmap and the crop view's bitmap only when each is not the same
     * object the host is still editing, so the host's image stays drawable after a crop. The check
     * compares references, not content. For any other host type nothing is recycled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Fragment fragmentC = getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
        if(fragmentC instanceof EditorHostFragment) {
            EditorHostFragment editorHost = (EditorHostFragment) getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
            if(editorHost != null) {
                if(bitmap != null && !bitmap.isRecycled() && bitmap != editorHost.getEditBitmap()) {
                    bitmap.recycle();
                }
                if(cropView != null && cropView.getBitmap() != editorHost.getEditBitmap()) {
                    cropView.recycleBitmap();
                }
            }
        } else if(fragmentC instanceof PicEditFragment) {
            PicEditFragment picEdit = (PicEditFragment) getActivity().getFragmentManager().findFragmentById(R.id.pictureEditorFragment);
            if(picEdit != null) {
                if(bitmap != null && !bitmap.isRecycled() && bitmap != picEdit.getCurrentBitmap()) {
                    bitmap.recycle();
                }
                if(cropView != null && cropView.getBitmap() != picEdit.getCurrentBitmap()) {
                    cropView.recycleBitmap();
                }
            }
        }
    }
}
