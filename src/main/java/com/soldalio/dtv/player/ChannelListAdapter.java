/*
 * Supplies the rows of a channel list to an Android list view, binding each
 * DataContainer.ChannelInfo to an inflated row layout. What each row shows depends on the screen
 * mode chosen at construction: main, sort, playback or extended EPG. The caller builds the adapter
 * and passes a list to setChannelList, which triggers a redraw; the framework then calls getCount
 * and getView for each visible row. setSelectItem stores one highlighted position that the sort
 * and EPG modes read while binding. An optional ChannelItemClick listener runs after a row is
 * bound, so the caller can adjust the finished view.
 */
package com.soldalio.dtv.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
    /**
     * Values for the where argument. getView compares mWherePage with each of them to choose which
     * fields to fill, so any other value binds no channel data.
     */
    public static final int CLA_MAIN = 0;
    public static final int CLA_SORT = 1;
    public static final int CLA_PLAYBACK = 2;
    public static final int CLA_EPG_EX = 3;
    /**
     * Held by reference and stays null until setChannelList is called; getCount reports zero until
     * then.
     */
    private ArrayList<DataContainer.ChannelInfo> mChannelList = null;
    /**
     * Text shown in the info line of a channel that has no current event; the constructor sets it
     * to an empty string and nothing here changes it.
     */
    private String mNoProgramStr = null;
    private int mLayoutId;
    private Context mContext;
    private int mWherePage;
    /**
     * -1 means no row is selected, because list positions start at 0.
     */
    private int mSelectedItemIndex = -1;
    private LayoutInflater mInflater = null;

    private DataContainer mDataContainer=null;
    private static final String TAG = "ChannelListAdapter";
    private ChannelItemClick mChannelItemClick=null;

    /**
     * layoutId is the row layout inflated for each new row, and the inflater is taken once from
     * the context here.
     */
    public ChannelListAdapter(Context context, DataContainer dcInstance,
            int layoutId, int where) {
        mWherePage = where;
        Log.i(TAG, "mWherePage: " + mWherePage+" (CLA_MAIN = 0, CLA_SORT = 1, CLA_PLAYBACK = 2, CLA_EPG_EX = 3)");
        mContext = context;
        mDataContainer = dcInstance;
        mLayoutId = layoutId;
        mInflater = LayoutInflater.from(context);
        mNoProgramStr = "";
    }

    /**
     * The size is logged before the list is stored, so a null argument fails at the size call and
     * leaves the current list in place.
     */
    public void setChannelList(ArrayList<DataContainer.ChannelInfo> channelList) {
        final String Fn = "[setChannelList] ";
        Log.i(TAG, Fn + "channelList size: " + channelList.size());
        mChannelList = channelList;
        // Makes the list view query getCount again and rebind its visible rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int iRet=0;
        final String Fn = "[getCount] ";
        // A null list means no data has been supplied yet, so the list view shows no rows.
        if (mChannelList == null) {
            iRet=0;
        } else {
            iRet = mChannelList.size();
        }
        Log.d(TAG, Fn + iRet);
        return iRet;
    }

    @Override
    public Object getItem(int position) {
        Object oRet=null;
        final String Fn = "[getItem] ";
        Log.i(TAG, Fn + "position: " + position);
        // Returns null when the list is missing or empty, or when the position is negative; any
        // other position is passed straight to get.
        if ((mChannelList == null) || (mChannelList.size() == 0)) {
            oRet=null;
        } else if (position < 0) {
            oRet=null;
        } else {
            Log.i(TAG, Fn + "mChannelList: " + mChannelList.size());
            oRet=mChannelList.get(position);
        }
        return oRet;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a channel's id changes whenever the list is reordered or
        // replaced.
        return position;
    }

    public void setSelectItem(int i) {
        mSelectedItemIndex = i;
        Log.i(TAG, "setSelectItem --- "+i);
        // Forces a redraw so the sort and EPG modes move their highlight to the new position.
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String Fn = "[getView] ";
        ViewHolder holder;
        String channelInfo;
        // View-holder pattern: when the list view offers no recycled row, one is inflated and its
        // child views are cached in a ViewHolder tag, so recycled rows skip the findViewById
        // lookups. A child id missing from the layout leaves its field null, and the binding code
        // checks each field before using it.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayoutId, null);

            // Creates a ViewHolder and stores references to the child views.
            holder = new ViewHolder();
            holder.channelIdx = convertView
                    .findViewById(R.id.title_index);
            holder.channelText = convertView
                    .findViewById(R.id.title);
            holder.channelInfoText = convertView
                    .findViewById(R.id.channel_info);
            holder.sortCtrlBtn = convertView
                    .findViewById(R.id.sort_ctrl_btn);
            holder.caFlagIcon = convertView
                    .findViewById(R.id.ca_flag_icon);
            holder.favoriteIcon = convertView.findViewById(R.id.favorite_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position at or past the end of the list, for example after the list shrank, returns
        // the row unchanged and skips the listener.
        if ((mChannelList.size()<=position)) {
            Log.w(TAG, Fn + "Invalid position, exit");
        	return  convertView;
		}

        // Bind the data efficiently with the holder.
        if (holder != null) {
            // Main mode fills the index, name, event line, CA icon and favorite icon.
            if (mWherePage == CLA_MAIN) {
                DataContainer.ChannelInfo cinfo = mChannelList.get(position);
                if (holder.channelIdx != null) {
                    // With LCN display on, the channel's LCN is shown unless it is "0" or "00.00",
                    // in which case the 1-based position is used instead. For example, position 4
                    // with LCN "0" shows "5." and LCN "12" shows "12.".
                    if(CiplContainer.useLcnToDisplay()) {
                        if (cinfo.channelLcn.equalsIgnoreCase("0")
                                || cinfo.channelLcn.equalsIgnoreCase("00.00")) {
                            holder.channelIdx.setText(position + 1 + ".");
                        } else {
                            holder.channelIdx.setText(cinfo.channelLcn + ".");
                            holder.channelIdx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.channelIdx.setText(position + 1 + ".");
                    }
                }
                if (holder.channelText != null) {
                    // In debug mode the frequency is put before the name, giving "channelHz -
                    // channelName".
                    if(mDataContainer.isDebugMode(mContext)) {
                        holder.channelText.setText(String.format("%s - %s",cinfo.channelHz, cinfo.channelName));
                    } else {
                        holder.channelText.setText(cinfo.channelName);
                    }
                    mDataContainer.TextView_SetFont(mContext, holder.channelText);
                }

                if (holder.channelInfoText != null) {

                    // An empty currentEvn means no event is known. Otherwise the line reads "start
                    // - end  event", with two spaces before the event name.
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {
                        channelInfo = (cinfo.evnStartTime + " - " +
                                cinfo.evnEndTime + "  " + cinfo.currentEvn);
                        holder.channelInfoText.setText(channelInfo);
                    }
                    mDataContainer.TextView_SetFont(mContext, holder.channelInfoText);
                }

                // The icon is chosen from the CA type string that DataContainer reports for this
                // channel.
                if (holder.caFlagIcon != null) {
                    updateCAFlag(holder.caFlagIcon,
                            mDataContainer.getChannelCAType(cinfo));
                }

                // Favorites are checked only when CustomerConfig enables them, by looking up
                // chLstConstInfo in the FavoriteDatabase instance. A channel that is not a
                // favorite gets the unchecked drawable and is made INVISIBLE, so it still keeps
                // its space in the row.
                if (holder.favoriteIcon != null && CustomerConfig.EnableFavorite()) {
                    FavoriteDatabase db = FavoriteDatabase.getInstance(mContext);
                    if (db.isFavorite(cinfo.chLstConstInfo)) {
                        holder.favoriteIcon.setBackgroundResource(R.drawable.favorite_checked);
                        holder.favoriteIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.favoriteIcon.setBackgroundResource(R.drawable.favorite_unchecked);
                        holder.favoriteIcon.setVisibility(View.INVISIBLE);
                    }
                }

            }
            // Sort mode binds the same index, name and event lines as main mode, but without the
            // debug prefix or the favorite icon. It marks the selected row with a pressed
            // background.
            if (mWherePage == CLA_SORT) {

                DataContainer.ChannelInfo cinfo = mChannelList.get(position);
                if (holder.channelIdx != null) {
                    if(CiplContainer.useLcnToDisplay()) {
                        if (cinfo.channelLcn.equalsIgnoreCase("0")
                                || cinfo.channelLcn.equalsIgnoreCase("00.00")) {
                            holder.channelIdx.setText(position + 1 + ".");
                        } else {
                            holder.channelIdx.setText(cinfo.channelLcn + ".");
                            holder.channelIdx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.channelIdx.setText(position + 1 + ".");
                    }
                }
                if (holder.channelText != null) {
                    holder.channelText.setText(cinfo.channelName);
                    mDataContainer.TextView_SetFont(mContext, holder.channelText);
                }

                if (holder.channelInfoText != null) {
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {
                        channelInfo = (cinfo.evnStartTime + " - " +
                                cinfo.evnEndTime + "  " + cinfo.currentEvn);
                        holder.channelInfoText.setText(channelInfo);
                    }
                    mDataContainer.TextView_SetFont(mContext, holder.channelInfoText);
                }
                if (holder.caFlagIcon != null) {
                    updateCAFlag(holder.caFlagIcon,
                            mDataContainer.getChannelCAType(cinfo));
                }

                // Both branches set a background because a recycled row would otherwise keep the
                // one it had before.
                if (position == mSelectedItemIndex
                        ) {
                    convertView
                            .setBackgroundResource(R.drawable.channel_sort_press);
                } else {
                    convertView
                            .setBackgroundResource(R.drawable.channel_sort_normal);
                }
            }

            // Playback mode uses fixed text sizes: 15 for the index and title and 12 for the info
            // line. setTextSize(float) reads these values as scaled pixels.
            if (mWherePage == CLA_PLAYBACK) {
                float titleSize=15f;
                float infoSize=12f;
                DataContainer.ChannelInfo cinfo = mChannelList.get(position);
                if (holder.channelIdx != null) {
                    if(CiplContainer.useLcnToDisplay()) {
                        if (cinfo.channelLcn.equalsIgnoreCase("0")
                                || cinfo.channelLcn.equalsIgnoreCase("00.00")) {
                            holder.channelIdx.setText(position + 1 + ".");
                        } else {
                            holder.channelIdx.setText(cinfo.channelLcn + ".");
                            holder.channelIdx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.channelIdx.setText(position + 1 + ".");
                    }
                    holder.channelIdx.setTextSize(titleSize);
                }
                if (holder.channelText != null) {
                    if(mDataContainer.isDebugMode(mContext)) {
                        holder.channelText.setText(String.format("%s - %s", cinfo.channelHz, cinfo.channelName));
                    } else {
                        holder.channelText.setText(cinfo.channelName);
                    }
                    holder.channelText.setTextSize(titleSize);
                    mDataContainer.TextView_SetFont(mContext, holder.channelText);
                }

                if (holder.channelInfoText != null) {
                    holder.channelInfoText.setTextSize(infoSize);
                    if (cinfo.currentEvn.equals("")) {
                        holder.channelInfoText.setText(mNoProgramStr);
                    } else {
                        channelInfo = (cinfo.evnStartTime + " - " +
                                cinfo.evnEndTime + "  " + cinfo.currentEvn);
                        holder.channelInfoText.setText(channelInfo);
                    }
                    mDataContainer.TextView_SetFont(mContext, holder.channelInfoText);
                }
                if (holder.caFlagIcon != null) {
                    updateCAFlag(holder.caFlagIcon,
                            mDataContainer.getChannelCAType(cinfo));
                }
            }

            // EPG mode shows only the index, name and CA icon. It hides the info line with GONE so
            // the line takes no space, and marks the selected row through the title's selected
            // state.
            if (mWherePage == CLA_EPG_EX) {
                DataContainer.ChannelInfo cinfo = mChannelList.get(position);
                if (holder.channelIdx != null) {
                    if(CiplContainer.useLcnToDisplay()) {
                        if (cinfo.channelLcn.equalsIgnoreCase("0")
                                || cinfo.channelLcn.equalsIgnoreCase("00.00")) {
                            holder.channelIdx.setText(position + 1 + ".");
                        } else {
                            holder.channelIdx.setText(cinfo.channelLcn + ".");
                            holder.channelIdx.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.channelIdx.setText(position + 1 + ".");
                    }
                }
                // The selected state is set in both branches so that a recycled row does not stay
                // selected.
                if (mSelectedItemIndex == position) {
                    convertView.findViewById(R.id.title).setSelected(true);
                } else {
                    convertView.findViewById(R.id.title).setSelected(false);
                }
                if (holder.channelText != null) {
                    holder.channelText.setText(cinfo.channelName);
                    mDataContainer.TextView_SetFont(mContext, holder.channelText);
                }
                if (holder.channelInfoText != null) {
                    holder.channelInfoText.setVisibility(View.GONE);
                }

                if (holder.caFlagIcon != null) {
                    updateCAFlag(holder.caFlagIcon,
                            mDataContainer.getChannelCAType(cinfo));
                }
            }
        }
        // The listener runs last, so any change it makes to the row overrides the binding above.
        if (null != mChannelItemClick){
            mChannelItemClick.onChannelItemClickAndUpdate(convertView, position);
        }
        return convertView;
    }

    /**
     * Cached references to one row's child views, stored as that row's tag.
     */
    class ViewHolder {
        TextView channelIdx;
        TextView channelText;
        TextView channelInfoText;
        ImageView sortCtrlBtn;
        ImageView caFlagIcon;
        ImageView favoriteIcon;
    }

    /**
     * Compares the CA type without regard to case. "Free" and "Free to Air" hide the icon,
     * "Authorized" and "No Authorized" show their own drawables, and any other string also hides
     * it.
     */
    private void updateCAFlag(ImageView caFlagIcon, String strCAType) {
        if (null != caFlagIcon) {
            int iVisibility = View.INVISIBLE;
            if (strCAType.equalsIgnoreCase("Free")) {
                iVisibility = View.INVISIBLE;
            } else if (strCAType.equalsIgnoreCase("Free to Air")) {
                iVisibility = View.INVISIBLE;
            } else if (strCAType.equalsIgnoreCase("Authorized")) {
                caFlagIcon.setBackgroundResource(R.drawable.ic_ca_authorized);
                iVisibility = View.VISIBLE;
            } else if (strCAType.equalsIgnoreCase("No Authorized")) {
                caFlagIcon.setBackgroundResource(R.drawable.ic_ca_noauthorized);
                iVisibility = View.VISIBLE;
            }
            // Visibility is applied on every call, so a recycled row does not keep an icon from
            // its previous channel.
            caFlagIcon.setVisibility(iVisibility);
        }
    }
    /**
     * Passing null stops the callbacks, because getView calls the listener only when it is not
     * null.
     */
    public void setChannelItemClick(ChannelItemClick CIClick){
        mChannelItemClick=CIClick;
    }
    /**
     * Callback that receives each bound row view with its position, after the adapter has filled
     * the row.
     */
    public interface ChannelItemClick{
        void onChannelItemClickAndUpdate(View v,int pos);
    }
}
