/*
 * Adapter for the settings list in a RecyclerView, building each row from a UIConfigItem. The
 * item's layout type value serves as the view type. That value chooses the row layout at creation
 * time, the views the holder looks up, and the binding branch in onBindViewHolder. Clicks from a
 * row's clickable containers go to one shared AdapterView.OnItemClickListener, along with the row
 * position and the clicked view's id. The list is swapped through setItemList, which leaves change
 * notification to the caller.
 */
package com.pelmefen.abiviewersdk.sdk.settings.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmefen.abiviewersdk.R
import com.pelmefen.abiviewersdk.login.LoginManager
import com.pelmefen.abiviewersdk.sdk.config.LayoutType
import com.pelmefen.abiviewersdk.sdk.config.NavigationType
import com.pelmefen.abiviewersdk.sdk.config.UIConfigItem

class SettingsAdapter(
    private var myItemList : List<UIConfigItem> = emptyList(),
    private var onItemClickListener: AdapterView.OnItemClickListener
) :
    RecyclerView.Adapter<SettingsAdapter.SettingItemHolder>(){

    /**
     * There is one layout resource per supported view type; header rows use headerLayout and have
     * no other views bound.
     */
    private val loginLayout : Int = R.layout.stg_view_item_login
    private val standardLayout : Int = R.layout.stg_view_item_standard
    private val headerLayout : Int = R.layout.stg_view_item_header
    private val doubleLineLayout : Int = R.layout.stg_view_item_double_line

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingItemHolder {
        // Any view type other than the four layout type values fails fast with
        // IllegalStateException.
        val view = when {
            viewType == LayoutType.ITEM_VIEW_LOGIN_TYPE.value ->
                LayoutInflater.from(parent.context).inflate(loginLayout, parent, false)
            viewType == LayoutType.ITEM_VIEW_STANDARD_TYPE.value ->
                LayoutInflater.from(parent.context).inflate(standardLayout, parent, false)
            viewType == LayoutType.ITEM_VIEW_HEADER_TYPE.value ->
                LayoutInflater.from(parent.context).inflate(headerLayout, parent, false)
            viewType == LayoutType.ITEM_VIEW_DOUBLE_LINE_TYPE.value ->
                LayoutInflater.from(parent.context).inflate(doubleLineLayout, parent, false)
            else -> throw IllegalStateException()
        }
        return SettingItemHolder(view, viewType)
    }


    /**
     * Returns null only when the list is empty; any other position is read straight from the list.
     */
    fun getItem(position: Int): UIConfigItem? {
        if (myItemList.isEmpty()) return null
        return myItemList[position]
    }

    /**
     * The returned value is what onCreateViewHolder and the holder's init compare against the
     * LayoutType values.
     */
    override fun getItemViewType(position: Int): Int {
        return myItemList[position].layoutType.value
    }


    override fun onBindViewHolder(holder: SettingItemHolder, position: Int) {
        val item = myItemList[position]
        val title = item.getTitle(holder.itemView.context)

        val subtitle = myItemList[position].subtitle
        val drawableResId = myItemList[position].drawableResId
        val navigationType = myItemList[position].navigationType
        val layoutType = getItemViewType(position)
        // Login rows ignore the item's title: the text is set from the user name delivered to the
        // getUserInfo callback, falling back to an empty string when the credentials or the user
        // is null.
        if (layoutType == LayoutType.ITEM_VIEW_LOGIN_TYPE.value) {
            LoginManager.getInstance().getUserInfo { credentials ->
                holder.title?.text = credentials?.user?.name ?: ""
            }

            // A drawable id of zero or below means no icon, so the icon view is taken out of the
            // layout with GONE.
            if (drawableResId <= 0) {
                holder.icon?.visibility = View.GONE
            } else {
                holder.icon?.setImageResource(drawableResId)
                holder.icon?.visibility = View.VISIBLE
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                // Whenever an icon is shown, the login label container is placed to the right of
                // the icon, with margins reset to zero.
                holder.icon?.let { params.addRule(RelativeLayout.RIGHT_OF, it.id) }
                params.setMargins(0, 0, 0, 0)
                holder.loginLabelContainer?.layoutParams = params
            }
        } else if (layoutType == LayoutType.ITEM_VIEW_STANDARD_TYPE.value) {
            holder.title?.text = title
            // The arrow shows only for push navigation; other rows use INVISIBLE, which still
            // keeps the arrow's space in the layout.
            if (navigationType == NavigationType.NAVIGATION_TYPE_PUSH) {
                holder.arrow?.visibility = View.VISIBLE
            } else {
                holder.arrow?.visibility = View.INVISIBLE
            }
            if (drawableResId <= 0) {
                holder.icon?.visibility = View.GONE
            } else {
                holder.icon?.setImageResource(drawableResId)
                holder.icon?.visibility = View.VISIBLE
                // Assigning new params replaces whatever width, height and margins the label
                // container had from its layout file.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                params.setMargins(0, 0, 0, 0)
                holder.labelContainer?.layoutParams = params
            }
        } else if (layoutType == LayoutType.ITEM_VIEW_HEADER_TYPE.value) {
            // Header rows need no binding.
        } else if (layoutType == LayoutType.ITEM_VIEW_DOUBLE_LINE_TYPE.value) {
            holder.title?.text = title
            holder.subTitle?.text = subtitle
            if (drawableResId <= 0) {
                holder.icon?.visibility = View.GONE
            } else {
                holder.icon?.setImageResource(drawableResId)
                holder.icon?.visibility = View.VISIBLE
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                params.setMargins(0, 0, 0, 0)
                holder.labelContainer?.layoutParams = params
            }
        }
    }

    override fun getItemCount(): Int {
        return myItemList.size
    }

    /**
     * Only replaces the reference; the caller must notify the adapter before the RecyclerView
     * shows the new items.
     */
    fun setItemList(myItemList: List<UIConfigItem>) {
        this.myItemList = myItemList
    }

    /**
     * Each field stays null unless the branch for the view type below fills it, so binding code
     * reaches every view through ?. calls. Header rows fill no fields and get no click listener.
     */
    inner class SettingItemHolder(itemView: View, type: Int) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var loginContainer: RelativeLayout? = null
        var loginLabelContainer: RelativeLayout? = null
        var icon: ImageView? = null
        var title: TextView? = null
        var logout: TextView? = null

        private var standardContainer: RelativeLayout? = null
        var labelContainer: LinearLayout? = null
        var arrow: ImageView? = null

        private var mainContainer: LinearLayout? = null
        var subTitle: TextView? = null

        init {
            if (type == LayoutType.ITEM_VIEW_LOGIN_TYPE.value) {
                loginContainer = itemView.findViewById(R.id.main_container_item_login)
                loginLabelContainer = itemView.findViewById(R.id.container_item_login_label)
                icon = itemView.findViewById(R.id.item_login_icon)
                title = itemView.findViewById(R.id.item_login_title)
                logout = itemView.findViewById(R.id.item_logout)
                // On login rows, both the container and the logout text route to onClick, and the
                // listener tells them apart by the view id it receives.
                loginContainer?.setOnClickListener(this)
                logout?.setOnClickListener(this)
            } else if (type == LayoutType.ITEM_VIEW_STANDARD_TYPE.value) {
                standardContainer = itemView.findViewById(R.id.main_container_item_standard)
                labelContainer = itemView.findViewById(R.id.container_item_standard_label)
                icon = itemView.findViewById(R.id.item_standard_icon)
                arrow = itemView.findViewById(R.id.item_standard_arrow)
                title = itemView.findViewById(R.id.item_standard_title)
                standardContainer?.setOnClickListener(this)
            } else if (type == LayoutType.ITEM_VIEW_DOUBLE_LINE_TYPE.value) {
                mainContainer = itemView.findViewById(R.id.main_container_item_double_line)
                labelContainer = itemView.findViewById(R.id.container_item_double_line_label)
                icon = itemView.findViewById(R.id.item_double_line_icon)
                title = itemView.findViewById(R.id.item_double_line_title)
                subTitle = itemView.findViewById(R.id.item_double_line_subtitle)
                mainContainer?.setOnClickListener(this)
            }
        }

        override fun onClick(view: View) {
            // The parent argument is null, and bindingAdapterPosition can be
            // RecyclerView.NO_POSITION if the holder has left the adapter by the time the click
            // arrives.
            onItemClickListener.onItemClick(null, view, bindingAdapterPosition, view.id.toLong())
        }
    }
}
