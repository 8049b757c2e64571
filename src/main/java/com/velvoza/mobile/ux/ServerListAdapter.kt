/*
 * Binds each server row of a cursor into a list item, choosing the background shape, status text,
 * icon and buttons from the row's data and from the live connection state held by
 * ConnectionManager. getCount stores the row count in a field, and the bind steps read that count.
 * They also read a flag that is set when a demo server row is bound, and together these decide
 * where a row sits in the rounded group. Each row's ServerViewHolder is made once in newView and
 * reused through the view tag. Menu and favorite taps go to the listeners passed to the
 * constructor, while the hide button is handled here by hiding the demo server and disconnecting
 * it.
 */
package com.velvoza.mobile.ux

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cursoradapter.widget.CursorAdapter
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.ServerStore
import com.velvoza.mobile.R

/**
 * Cursor adapter with auto-requery turned on; menuListener and favoriteListener may be null, in
 * which case those taps do nothing.
 */
class ServerListAdapter
/**
 * @param cursor    A Cursor containing rows of servers information.
 */
    (private val context: Context, cursor: Cursor, private val menuListener: OnServerMenuItemClickListener?, private val favoriteListener: OnFavoriteClickListener?) : CursorAdapter(context, cursor,
        true) {

    private val inflater: LayoutInflater
    private val serverDataSource: ServerStore
    private val mainApplication: MainApplication
    // Row count from the latest getCount call; the bind steps read it, so it is only current if
    // getCount ran before binding, as list views do when they lay out rows.
    private var count: Int = 0
    // Set to true when a demo server row is bound, and nothing in this class sets it back; while
    // true, the first ordinary row is taken to sit at cursor position 1, behind the demo row.
    private var hasConnectedServer: Boolean = false
    private var defaultTypeface : Typeface? = null

    init {
        inflater = LayoutInflater.from(context)
        this.serverDataSource = ServerStore(context)
        // The cast throws unless the context is an Activity whose application is a
        // MainApplication.
        this.mainApplication = (context as Activity).application as MainApplication
    }

    override fun newView(context: Context, cursor: Cursor, viewGroup: ViewGroup): View {
        // Inflated without attaching to the parent, since the list adds the row view itself.
        val v = inflater.inflate(R.layout.server_list_item, viewGroup, false)
        val holder = ServerViewHolder(v)
        // bindView checks for this tag and reuses it, so the child views are looked up only once
        // per row view.
        v.tag = holder
        return v
    }

    override fun bindView(view: View?, context: Context, cursor: Cursor) {
        // A null view, or one without a ServerViewHolder tag, is left untouched.
        if (view?.getTag() is ServerViewHolder) {

            mainApplication.applyLocale(null)

            // Column 0 is read as the server id to ask ConnectionManager for this row's state;
            // these two flags feed every bind step below.
            val serverId = cursor.getLong(0)
            val isCurrentServer = ConnectionManager.isConnected(serverId)
            val isCurrentConnecting = ConnectionManager.isConnecting(serverId)

            val server = serverDataSource.readServer(cursor)
            val viewHolder = view.tag as ServerViewHolder

            viewHolder.titleView.text = server.getName()

            // Only a demo row shows the bottom spacer, and binding it records that a demo row is
            // present for the background logic.
            if (server.isDemoServer) {
                hasConnectedServer = true

                viewHolder.bottomEmptyView.visibility = View.VISIBLE
            } else {
                viewHolder.bottomEmptyView.visibility = View.GONE
            }

            // Runs after the demo check, so the flag it reads already counts this row.
            bindItemBackground(viewHolder.itemContainer, cursor, isCurrentServer, isCurrentConnecting, server)

            bindStatusText(viewHolder.descriptionView, viewHolder.descriptionTagView,
                isCurrentServer, isCurrentConnecting, server)

            bindServerIcon(viewHolder.iconView, viewHolder.progressBar, isCurrentConnecting, isCurrentServer, server)

            bindMenuButton(viewHolder.menuButton, server)

            bindServerClickTarget(viewHolder.hideButton, isCurrentServer, isCurrentConnecting, server)

            bindFavoriteButton(viewHolder.defaultIconView, server)
        }
    }

    // Only closes the store that readServer uses; nothing is requeried here.
    fun refresh() {
        serverDataSource.close()
    }

    // The hide button appears only on a demo row when the list holds more than one row, e.g. count
    // 3; with the demo row alone (count 1) it stays gone.
    private fun bindServerClickTarget(view: TextView, isCurrentServer: Boolean,
                                      isCurrentConnecting: Boolean, server: ServerInfo) {
        if (server.isDemoServer && count > 1) {
            view.visibility = View.VISIBLE

            view.setOnClickListener(View.OnClickListener {
                // Marks the demo server hidden, reloads the list when hosted by
                // ServerListActivity, then drops any connection using the flags captured at bind
                // time, not the state at click time.
                mainApplication.setDemoServerHidden(true)
                if (this.context is ServerListActivity)
                    (this.context as ServerListActivity).reloadList()
                applyServerAction(server.id, isCurrentServer, isCurrentConnecting)
            })
        } else {
            view.visibility = View.GONE
        }
    }

    // A connected server is disconnected by its id, and a connecting one through
    // disconnectCurrent, which takes no id; otherwise nothing happens.
    private fun applyServerAction(id : Long, isCurrentServer: Boolean,
                                  isCurrentConnecting: Boolean) {
        if (isCurrentServer) {
            ConnectionManager.disconnect(id)
        } else if (isCurrentConnecting) {
            ConnectionManager.disconnectCurrent()
        }
    }

    private fun bindMenuButton(button: ImageButton, server: ServerInfo) {
        if (server.isDemoServer) {
            button.visibility = View.GONE

        } else {
            button.visibility = View.VISIBLE

            // Shows the pressed icon while the popup is open; the dismiss listener puts the normal
            // icon back.
            button.setOnClickListener { v ->
                button.setImageDrawable(context
                    .getDrawable(R.drawable.ic_menu_more_pressed))
                val popup = PopupMenu(context, v)

                // Read at click time, so the menu matches the connection state even if the row was
                // bound earlier.
                val isCurrentServer = ConnectionManager.isConnected(server.id)

                if (isCurrentServer) {
                    popup.inflate(R.menu.connected_server_list_item_menu)
                } else {
                    popup.inflate(R.menu.server_list_item_menu)
                }

                popup.show()

                popup.setOnMenuItemClickListener { item ->
                    menuListener?.onServerMenuItemClick(item, server)
                    // Returning true marks the menu click as handled.
                    true
                }

                popup.setOnDismissListener { v ->
                    button.setImageDrawable(context
                        .getDrawable(R.drawable.icon_menu_more_bg))
                }
            }
        }
    }

    // Demo rows have no star; other rows show a full or empty star by isFavorite and forward taps
    // with their server.
    private fun bindFavoriteButton(view: ImageView, server: ServerInfo) {
        if (server.isDemoServer) {
            view.visibility = View.GONE

        } else {
            view.visibility = View.VISIBLE

            if (server.isFavorite) {
                view.setImageResource(R.drawable.ic_star_full)
            } else {
                view.setImageResource(R.drawable.ic_star)
            }

            view.setOnClickListener { v -> favoriteListener?.onFavoriteClick(server) }
        }
    }

    private fun bindServerIcon(view: ImageView, progressBar: ProgressBar, isConnecting: Boolean, isConnected: Boolean, server: ServerInfo) {
        // While connecting, the spinner replaces the icon; otherwise the demo logo wins, then a
        // secure or plain icon, each with a connected variant.
        if (isConnecting) {
            view.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else {
            view.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            if (server.isDemoServer) {
                view.setImageResource(R.drawable.ic_logo_small)
            } else if (server.isSecure) {
                if (isConnected) {
                    view.setImageResource(R.drawable.ic_server_secure_connected)
                } else {
                    view.setImageResource(R.drawable.ic_server_secure)
                }
            } else {
                if (isConnected) {
                    view.setImageResource(R.drawable.ic_server_connected)
                } else {
                    view.setImageResource(R.drawable.ic_server)
                }
            }
        }
    }

    private fun bindStatusText(view: TextView, view1: TextView, isCurrentServer: Boolean, isCurrentConnecting: Boolean, server: ServerInfo) {

        // The first view's typeface is kept, so each later setTypeface starts from that face
        // rather than one already made italic by an earlier connecting row.
        if (defaultTypeface == null) {
            defaultTypeface = view.typeface
        }

        // Connected rows show only the tag view with the connected label; connecting rows show
        // italic connecting text; the rest show the server description in normal style.
        if (isCurrentServer) {
            toggleStatusViews(true, view, view1)
            view1.setText(R.string.srv_connected)
        } else if (isCurrentConnecting) {
            toggleStatusViews(false, view, view1)
            view.setTypeface(defaultTypeface, Typeface.ITALIC)
            view.setText(R.string.serverDescriptionConnecting)
        } else {
            toggleStatusViews(false, view, view1)
            view.setTypeface(defaultTypeface, Typeface.NORMAL)
            view.text = server.getDescription()
        }
    }

    // true shows view1 and hides view, false does the reverse, so exactly one of the two is
    // visible.
    private fun toggleStatusViews(isCurrentConnecting: Boolean,
                                  view: TextView,
                                  view1: TextView) {
        if (isCurrentConnecting) {
            view1.visibility = View.VISIBLE
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view1.visibility = View.GONE
        }
    }

    private fun bindItemBackground(view: View,
                                   cursor: Cursor,
                                   isCurrentServer: Boolean,
                                   isCurrentConnecting: Boolean,
                                   server: ServerInfo) {
        // A row gets the fully rounded background when it stands alone: any demo row, a single row
        // with no demo, or two rows where one is the demo.
        if (server.isDemoServer || (!hasConnectedServer && count == 1) ||
            (hasConnectedServer && count == 2)) {
            if (isCurrentServer) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_no_divider_connected)
            } else if (isCurrentConnecting) {
                view.setBackgroundResource(R.drawable.server_list_bg_round_no_divider_connecting)
            } else {
                view.setBackgroundResource(R.drawable.server_list_bg_selector_round_no_divider)
            }
        } else {
            // Position of the first ordinary row. Example: with 4 rows and a demo row, position 0
            // is the demo (round), 1 is the top, 2 is the middle and 3 is the bottom.
            val index = if (hasConnectedServer) 1 else 0
            if (cursor.position == index) {
                // first
                if (isCurrentServer) {
                    view.setBackgroundResource(R.drawable.server_list_bg_round_top_with_divider_connected)
                } else if (isCurrentConnecting) {
                    view.setBackgroundResource(R.drawable.server_list_bg_round_top_with_divider_connecting)
                } else {
                    view.setBackgroundResource(R.drawable.server_list_bg_selector_round_top_with_divider)
                }
            } else if (cursor.isLast) {
                // last
                if (isCurrentServer) {
                    view.setBackgroundResource(R.drawable.server_list_bg_round_bottom_no_divider_connected)
                } else if (isCurrentConnecting) {
                    view.setBackgroundResource(R.drawable.server_list_bg_round_bottom_no_divider_connecting)
                } else {
                    view.setBackgroundResource(R.drawable.server_list_bg_selector_round_bottom_no_divider)
                }
            } else {
                // in between
                if (isCurrentServer) {
                    view.setBackgroundResource(R.drawable.server_list_bg_rect_with_divider_connected)
                } else if (isCurrentConnecting) {
                    view.setBackgroundResource(R.drawable.server_list_bg_rect_with_divider_connecting)
                } else {
                    view.setBackgroundResource(R.drawable.server_list_bg_selector_rect_with_divider)
                }
            }
        }
    }

    // Each cast throws if the layout lacks that id or the view has another type.
    private class ServerViewHolder(view: View) {
        val titleView = view.findViewById(R.id.title) as TextView
        val descriptionView = view.findViewById(R.id.description) as TextView
        val descriptionTagView = view.findViewById(R.id.description_tag) as TextView

        val iconView = view.findViewById(R.id.serverIcon) as ImageView
        val progressBar = view.findViewById(R.id.progressBarLoading) as ProgressBar
        val defaultIconView = view.findViewById(R.id.imageDefaultServer) as ImageView

        val hideButton = view.findViewById(R.id.tvHideBtn) as TextView

        val menuButton = view.findViewById(R.id.menu_button) as ImageButton
        val bottomEmptyView = view.findViewById(R.id.bottomEmptyView) as View
        val itemContainer = view.findViewById(R.id.itemContainer) as View

        init {
            bottomEmptyView.setOnClickListener(null)
        }
    }

    // With no cursor this returns 0 and leaves count unchanged; otherwise it stores the cursor's
    // row count for the bind steps.
    override fun getCount(): Int {
        if (cursor == null) {
            return 0
        }

        count = super.getCount()

        return count
    }

    // CursorAdapter takes ids from the cursor's _id column, so each id stays tied to its server
    // row across requeries.
    override fun hasStableIds(): Boolean {
        return true
    }

    // Receives the chosen popup item together with the server whose row opened the menu.
    interface OnServerMenuItemClickListener {
        fun onServerMenuItemClick(item: MenuItem, server: ServerInfo)
    }

    interface OnFavoriteClickListener {
        fun onFavoriteClick(server: ServerInfo)
    }
}
