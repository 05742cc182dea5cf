/*
 * Shows a horizontal strip of Halloween templates and lets the user pick one, downloading a
 * template before it can be chosen. onViewCreated loads the list through FestivalMappingLoader,
 * finds the preselected entry by name and builds a TemplateAdapter that draws each icon, the
 * selection border and the download state. A tap on an entry that is not ready starts its
 * download, and handleDownloadResult later applies the outcome, saves it to MappingDatabase and
 * reloads the list. The selected position lives in selectedIndex, which the click handler, the
 * reload and getView all read, and a host listener decides whether a selection takes effect.
 */
package com.alterel.xcamera.ui.activity.halloween;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.mapping.FestivalConfigHelper;
import com.alterel.xcamera.festival.mapping.FestivalMappingLoader;
import com.alterel.xcamera.festival.mapping.MappingDatabase;
import com.alterel.xcamera.util2.ToastUtils;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.ui.view.MappingDownloadingView;
import com.alterel.xcamera.ui.widget.HorizontalListView;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HalloweenTemplateFragment extends Fragment implements View.OnClickListener {

    /**
     * 背景颜色
     */
    private int backgroundColor = 0;
    private RelativeLayout hideButton;
    private OnTemplateActionListener listener;
    private HorizontalListView listView;
    private TemplateAdapter adapter;
    private LinearLayout rootLayout;
    private List<FestivalInfo> templates;
    private int selectedIndex;

    //默认选中的模板名称
    private String templateName;

    private ImageSize imageSize;
    private DisplayImageOptions imageOptions;

    /**
     * onTemplateClicked returns whether the host accepted the template; only a true result moves
     * the highlight to the tapped entry.
     */
    public interface OnTemplateActionListener{
        boolean onTemplateClicked(View view, FestivalInfo bean, int position);
        void onHideClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root attributes are not resolved against the
        // container.
        View rootView=inflater.inflate(R.layout.halloween_change_template_controller,null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initImageLoader();
        rootLayout = (LinearLayout)view.findViewById(R.id.root);
        rootLayout.setBackgroundColor(backgroundColor);
        listView =  (HorizontalListView) view.findViewById(R.id.hlv_template_list);
        hideButton = (RelativeLayout)view.findViewById(R.id.rl_hide_template);

        templates = FestivalMappingLoader.loadFestival("halloween");
        selectedIndex = findSelectedIndex();

        adapter = new TemplateAdapter(templates);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setListeners();
        scrollToItem(selectedIndex);
    }

    /**
     * Returns the position of the first template whose name equals templateName, or 0 when no name
     * matches, so the first entry is highlighted by default.
     */
    private int findSelectedIndex() {
        for (int i=0; i<templates.size(); ++i) {
            if (templates.get(i).getName().equals(templateName)) {
                selectedIndex = i;
                return selectedIndex;
            }
        }
        return 0;
    }

    private void initImageLoader() {
        // Loaded icons are cached in memory and on disk, and RGB_565 stores each pixel in 2 bytes
        // instead of 4.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.halloween_default_ic).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Remote icons are decoded at 60 dp square rather than at full size.
        imageSize = new ImageSize(DensityUtil2.dp2px(60.0F), DensityUtil2.dp2px(60.0F));
    }

    /**
     * 设置默认选中的模板名称
     * @param templateName
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setOnTemplateActionListener(OnTemplateActionListener listener) {
        this.listener = listener;
    }

    private void setListeners() {
        hideButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the entry that is already selected does nothing.
                if (position == selectedIndex) {
                    return;
                }
                // Items come from getItems() because the adapter's getItem always returns null.
                FestivalInfo bean = (FestivalInfo) adapter.getItems().get(position);
                // A template that is not yet downloaded only starts its download here; the host is
                // told nothing until the user taps it again after the download succeeds.
                if (!prepareTemplate(bean)) {
                    return;
                }
                // Without a listener the selection never changes.
                if ((listener != null) && listener.onTemplateClicked(view, bean, position)) {
                    selectedIndex = position;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Status values as used here and in getView: 0 not downloaded, 1 downloading, 2 failed, 3
     * downloaded. Returns true only for 3.
     */
    private boolean prepareTemplate(FestivalInfo bean) {

        //已经下载成功,返回true
        if (bean.getStatus() == 3) {
            return true;
        }

        //没有下载，或者下载失败，开始下载
        if (bean.getStatus() == 0 || bean.getStatus() == 2) {
            // The status is set to 1 before the refresh so the item shows the progress view at
            // once.
            bean.setStatus(1);
            adapter.notifyDataSetChanged();
            FestivalConfigHelper.startDownload(bean);
        }
        return false;
    }

    public void scrollToItem(int index) {
        // Each item is treated as 75 dp wide; for example, index 3 scrolls by dp2px(75) times 3.
        listView.scrollTo(DensityUtil2.dp2px(75.0F)*index);
    }

    /**
     * Expects the download-finished broadcast; other actions are ignored, and an intent without an
     * action returns early.
     */
    public void handleDownloadResult(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if(intent.getAction().equalsIgnoreCase("com.alterel.mastercamera.service.festivalDownload.finish")) {
            FestivalInfo requestInfo = (FestivalInfo) intent.getParcelableExtra(("key_param_request_item"));
            // A missing code reads as 0, which the list shows as not downloaded.
            int statusCode = intent.getIntExtra("code", 0);
            requestInfo.setStatus(statusCode);
            // Status 2 is a failed download, reported to the user as a network problem.
            if (statusCode == 2) {
                ToastUtils.showToast(getActivity(), getString(R.string.network_not_work));
            }
            // The new status is saved before the list is reloaded from the loader.
            MappingDatabase.getInstance().updateBean(requestInfo);
            templates = FestivalMappingLoader.loadFestival("halloween");
            // The selection is found again by name because the reloaded list is a new set of
            // objects.
            selectedIndex = findSelectedIndex();
            if (adapter == null) {
                adapter = new TemplateAdapter(templates);
                listView.setAdapter(adapter);
            } else {
                // The reloaded list is stored as it is, while the constructor stores a copy.
                adapter.setItems(templates);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the hide button is registered with this listener; other ids are ignored.
        switch (id) {
            case R.id.rl_hide_template:
                if (listener != null) {
                    listener.onHideClicked();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Caches the child views of one recycled row so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        CircleImageView image;
        TextView title;
        MappingDownloadingView downloadView;
        ImageView statusIcon;
    }

    class TemplateAdapter extends BaseAdapter {
        public TemplateAdapter(List list) {
            this.items = new ArrayList<FestivalInfo>(list);
        }
        public List getItems() {
            return this.items;
        }
        public void setItems(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are inflated only when the list has no recycled view to reuse; otherwise the
            // holder comes from the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.halloween_template_preview_item_layout, null);
                holder.image = (CircleImageView)convertView.findViewById(R.id.halloween_template_iv);
                holder.title = (TextView)convertView.findViewById(R.id.halloween_template_tv);
                holder.downloadView = (MappingDownloadingView)convertView.findViewById(R.id.item_halloween_downloading);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.item_halloween_download_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            FestivalInfo info = (FestivalInfo) items.get(position);
            holder.title.setText(info.getTitle());
            //图标可以是内置的drawable名称,也可以是网络地址
            int backgroundId = getResources().getIdentifier(info.getIconUrl(),"drawable","com.alterel.mastercamera");
            // Only a non-empty value that is not a drawable name is loaded as a remote image.
            if (backgroundId == 0 && !TextUtils.isEmpty(info.getIconUrl())) {
                ImageViewAware imageAware = new ImageViewAware(holder.image);
                ImageLoader.getInstance().displayImage(info.getIconUrl(), imageAware, imageOptions, imageSize, null, null);
            } else {
                holder.image.setImageResource(backgroundId);
            }

            //对于选择的滤镜进行设置他的界边
            if (selectedIndex == position) {
                holder.image.setBorderColor(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getColor(R.color.text_green));
                holder.image.setBorderWidth(DensityUtil2.dp2px(1.5f));
                holder.image.showSelectedBorder();
                selectedIndex = position;
                holder.title.setTextColor(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getColor(R.color.text_green));
            } else {
                holder.image.showNormalBorder();

                // Unselected titles use a fixed dark grey.
                holder.title.setTextColor(Color.parseColor("#3F3F3F"));
            }
           // The icon overlay reflects the download state: a download icon for 0, a progress view
           // for 1, a failure icon for 2, and nothing for 3.
           switch ((Integer) info.getStatus()){
               case 0:
                   holder.downloadView.setVisibility(View.GONE);
                   holder.statusIcon.setVisibility(View.VISIBLE);
                   holder.statusIcon.setImageResource(R.drawable.ic_halloween_download);
                   break;
               case 1:
                   holder.statusIcon.setVisibility(View.GONE);
                   holder.downloadView.setVisibility(View.VISIBLE);
                   break;
               case 2:
                   holder.downloadView.setVisibility(View.GONE);
                   holder.statusIcon.setVisibility(View.VISIBLE);
                   holder.statusIcon.setImageResource(R.drawable.ic_halloween_download_fail);
                   break;
               case 3:
                   holder.downloadView.setVisibility(View.GONE);
                   holder.statusIcon.setVisibility(View.GONE);
                   break;
           }
            return convertView;
        }



        private List items;
    }

    /**
     * Applies the color right away when the view exists, and otherwise keeps it for onViewCreated.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(color);
        }
    }
}
