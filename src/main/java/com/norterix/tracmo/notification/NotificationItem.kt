/*
 * Turns one notification record into a FastAdapter list row. The item holds the record and a
 * mutable showDot flag. FastAdapter inflates item_list_notification, builds a
 * NotificationViewHolder from it, and then calls bindView. bindView copies the record's type,
 * subject, message and creation time into the row's views. A null record leaves those views
 * untouched, so a recycled row keeps whatever an earlier item bound to it.
 */
package com.norterix.tracmo.notification

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.mikepenz.fastadapter.ui.utils.FastAdapterUIUtils
import com.norterix.tracmo.R
import com.norterix.tracmo.util.TracMoUtils
import com.norterix.tracmo.valueObjects.NotificationDetailVO

class NotificationItem(
    val notification: NotificationDetailVO?,
    var showDot: Boolean
) : AbstractItem<NotificationItem.NotificationViewHolder>() {

    override fun getViewHolder(v: View): NotificationViewHolder {
        return NotificationViewHolder(
            v
        )
    }

    override val layoutRes: Int
        get() = R.layout.item_list_notification

    /**
     * The view id doubles as the item type, so all NotificationItems share one view type and can
     * reuse each other's holders.
     */
    override val type: Int
        get() = R.id.notification_item_id

    class NotificationViewHolder(view: View) : FastAdapter.ViewHolder<NotificationItem>(view) {
        /**
         * Views are looked up once per holder and then reused on every bind.
         */
        private val iconView: ImageView = itemView.findViewById(R.id.img_icon)
        private val titleView: TextView = itemView.findViewById(R.id.txt_title)
        private val infoView: TextView = itemView.findViewById(R.id.txt_info)
        private val dotView: ImageView = itemView.findViewById(R.id.img_dot)
        private val timeView: TextView = itemView.findViewById(R.id.txt_time)

        override fun bindView(item: NotificationItem, payloads: List<Any>) {
            val notificationItem = item.notification

            if (notificationItem != null) {
                setIconByType(notificationItem.type)
                titleView.text = notificationItem.subject
                infoView.text = notificationItem.message

                // showDot is a var; a change takes effect only at the next bind.
                if (item.showDot) {
                    dotView.visibility = View.VISIBLE
                } else {
                    dotView.visibility = View.GONE
                }

                timeView.text = TracMoUtils.formatDateTime(notificationItem.createdTime)

                // Light grey is the highlight colour of the selectable background rebuilt on each
                // bind.
                itemView.background =
                    FastAdapterUIUtils.getSelectableBackground(itemView.context, Color.LTGRAY, true)
            }
        }

        override fun unbindView(item: NotificationItem) {
            // nothing
        }

        /**
         * Case-insensitive substring tests run in order and the first match wins. For example,
         * "SystemFound" matches the system branch and never reaches the found branch. A type that
         * contains "T4Alert" or "mobile_alert" anywhere gets the alert icon.
         */
        private fun setIconByType(type: String) {
            when {
                type.contains("T4Alert", ignoreCase = true) || type.contains("T4AlertAms", ignoreCase = true)
                        || type.contains("mobile_alert", ignoreCase = true) || type.contains("mobile_alert_ams", ignoreCase = true) -> {
                    iconView.setImageResource(R.drawable.icon_notify_alert)
                }
                type.contains("system", ignoreCase = true) || type.contains("announcement", ignoreCase = true) -> {
                    iconView.setImageResource(R.drawable.icon_notify_system)
                }
                type.contains("found", ignoreCase = true) -> {
                    iconView.setImageResource(R.drawable.icon_notify_found)
                }
                type.contains("sharing", ignoreCase = true) -> {
                    iconView.setImageResource(R.drawable.icon_notify_sharing)
                }
                else -> {
                    iconView.setImageResource(R.drawable.icon_notify_other)
                }
            }
        }
    }
}
