/*
 * Adapter that shows sections of rows in one RecyclerView. updateItems flattens the sections into
 * a single list of AppItemState, whose viewType code picks a holder and whose untyped payload
 * supplies the data. App rows carry a toggle that adds or removes the package in AppPrefs' locked
 * apps and mirrors the choice into AppEntry.selected. The header card passes a callback payload to
 * its button, and section headers show a String payload.
 */
package applock.privacy.security.onelab.oneapplock.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.data.model.AppEntry
import applock.privacy.security.onelab.oneapplock.data.model.AppItemState
import applock.privacy.security.onelab.oneapplock.extensions.loadAppIcon
import applock.privacy.security.onelab.oneapplock.ui.widget.OneToggleButton

class AppInfoAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * items is the flat list that adapter positions index into; sections keeps the grouped form
     * exactly as it was passed in.
     */
    private var items: List<AppItemState> = listOf()
    private var sections = listOf<List<AppItemState>>()

    fun updateItems(newValue: List<List<AppItemState>>) {
        sections = newValue

        // Concatenates the sections in order, e.g. [[header, a1], [title, a2, a3]] gives items
        // [header, a1, title, a2, a3] at positions 0–4.
        val newList = mutableListOf<AppItemState>()
        newValue.forEach {  section ->
            newList.addAll(section)
        }

        items = newList
        // Rebinds every visible row, because no diff against the old list is made.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * getItemViewType returns code and onCreateViewHolder maps it back through fromCode, so
         * the two must stay in step.
         */
        enum class ViewType(val code: Int) {
            VIEW_UNKNOWN(0),
            VIEW_HEADER_CARD(1),
            VIEW_SECTION_HEADER(2),
            VIEW_SECTION_SEPARATOR(3),
            VIEW_APP_CARD(4)
        }

        /**
         * Any code not listed here, including 0, becomes VIEW_UNKNOWN, and both onCreateViewHolder
         * and onBindViewHolder throw for that type.
         */
        fun fromCode(code: Int) : ViewType = when(code) {
            1 -> ViewType.VIEW_HEADER_CARD
            2 -> ViewType.VIEW_SECTION_HEADER
            3 -> ViewType.VIEW_SECTION_SEPARATOR
            4 -> ViewType.VIEW_APP_CARD
            else -> ViewType.VIEW_UNKNOWN
        }
    }

    override fun getItemId(position: Int) = super.getItemId(position)
    override fun getItemViewType(position: Int) = items[position].viewType.code
    override fun getItemCount() = items.size
    /**
     * Inflates with attachToRoot false, because the RecyclerView adds the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return with(LayoutInflater.from(context)) {
            when(fromCode(viewType)) {
                ViewType.VIEW_APP_CARD -> AppViewHolder(inflate(R.layout.list_app_info_item, parent,false))
                ViewType.VIEW_HEADER_CARD -> HeaderCardViewHolder(inflate(R.layout.list_header_info_card_item, parent, false))
                ViewType.VIEW_SECTION_HEADER -> SectionHeaderViewHolder(inflate(R.layout.list_section_header_item, parent, false))
                ViewType.VIEW_SECTION_SEPARATOR -> SeparatorViewHolder(inflate(R.layout.list_separator_item, parent, false))
                else -> throw Exception("Unrecognized view type")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Check view type
        when(fromCode(holder.itemViewType)) {
            ViewType.VIEW_APP_CARD -> {
                // If the payload is not an AppEntry, app is null and app!! below throws
                // NullPointerException.
                val app = items[position].payload as? AppEntry
                val appHolder = holder as? AppViewHolder
                appHolder?.let {
                    appHolder.bind(app!!)
                    // Tapping anywhere on the row clicks the toggle, so the change goes through
                    // the toggle's listener like a direct tap.
                    appHolder.itemView.setOnClickListener {
                        appHolder.getToggle().performClick()
                    }
                    // Set after bind, so the setChecked inside bind does not write to AppPrefs;
                    // only user changes add or remove the package name.
                    appHolder.getToggle().setOnCheckedChangeListener { _, isChecked ->

                        if (isChecked)
                            AppPrefs.addLockedApp(app.packageName)
                        else
                            AppPrefs.removeLockedApp(app.packageName)

                        // Keeps the entry in step with AppPrefs, so rebinding this row after it
                        // scrolls back shows the same state.
                        app.selected = isChecked

                    }
                }
            }

            ViewType.VIEW_HEADER_CARD -> {
                // The payload is passed on untyped; bindCta decides at click time whether it can
                // be called.
                val cta = items[position].payload
                val headerHolder = holder as? HeaderCardViewHolder
                headerHolder?.let {
                    headerHolder.bindCta(cta)
                }
            }

            ViewType.VIEW_SECTION_HEADER -> {
                // A payload that is not a String sets the title to null.
                val headerTitle = items[position].payload as? String
                val sectionHolder = holder as? SectionHeaderViewHolder
                sectionHolder?.let {
                    sectionHolder.getTitleView().text = headerTitle
                }
            }

            // A separator row has no data to bind.
            ViewType.VIEW_SECTION_SEPARATOR -> {

            }

            else -> {
                throw Exception("Unrecognized view type")
            }
        }
    }



    // Viewholders

    inner class AppViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.findViewById<ImageView>(R.id.app_icon)
        private val nameView = itemView.findViewById<TextView>(R.id.app_name)
        private val toggle = itemView.findViewById<OneToggleButton>(R.id.lock_toggle)

        fun getToggle() = toggle

        fun bind(appInfo: AppEntry) {
            iconView.loadAppIcon(appInfo.applicationInfo)
            nameView.text = appInfo.label
            // Removes the previous row's listener before setChecked, because a recycled holder
            // would otherwise write this app's state under the old package name.
            toggle.setOnCheckedChangeListener(null)
            toggle.setChecked(appInfo.selected)
        }

    }

    inner class HeaderCardViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val iconView = itemView.findViewById<ImageView>(R.id.card_icon)
        private val titleView = itemView.findViewById<TextView>(R.id.card_title)
        private val subtitleView = itemView.findViewById<TextView>(R.id.card_subtitle)
        private val ctaButton = itemView.findViewById<Button>(R.id.card_cta)

        /**
         * On click the payload is cast to (String) -> Unit and called with "permission"; if the
         * cast yields null, the click does nothing.
         */
        fun bindCta(cta: Any?) {
            ctaButton.setOnClickListener {
                (cta as? (String) -> Unit)?.let {
                    it("permission")
                }
            }
        }

    }

    inner class SectionHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.section_title)
        fun getTitleView() = titleView
    }

    inner class SeparatorViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

}
