/*
 * Shows the app's settings as a scrolling list that can be driven by touch or by key and gamepad
 * input, and writes changes back to the shared settings held by GeoViewModel. SettingsAdapter
 * turns each settings entry into a row, and its Holder turns row clicks into a switch toggle, an
 * editing popup or a store link. Keys reach myOnKey through dispatchKeyEvent. They move a
 * highlight cursor kept in the adapter, or, while popupWindow is set, they are sent to the open
 * SettingsPopup instead. The activity also keeps the status and navigation bars hidden whenever it
 * is visible.
 */
package com.elrinia.trombone

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Handles the back and done buttons itself, so both close the screen.
 */
class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate. Everything below reads settings and needCursor from it.
     */
    lateinit var model: GeoViewModel

    var settingsView: RecyclerView? = null
    var settingsLayoutManager: SettingsLayoutManager? = null
    var settingsAdapter: SettingsAdapter? = null
    /**
     * The back and key handling treat a non-null value as "a popup is open" and route input to it
     * instead of to the list.
     */
    var popupWindow: PopupWindow? = null

    /**
     * When true, the open popup is a warning, so select only dismisses it and up and down do
     * nothing.
     */
    var isWarningPopup = false
    var settingsPopup: SettingsPopup? = null

    /**
     * A title or name id of -1 means the entry has no string resource, and it shows as empty text.
     */
    fun getLocalText(id: Int): String {
        if (id == -1) return ""

        return getString(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, String.format("Create %d", hashCode()))

        model = GeoViewModel.get(application)!!

        setContentView(R.layout.settings_activity)

        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.done).setOnClickListener(this)

        settingsView = findViewById<RecyclerView>(R.id.settings)
        // One column, vertical and not reversed.
        settingsLayoutManager = SettingsLayoutManager(this.applicationContext, 1, RecyclerView.VERTICAL, false)
        settingsView!!.setLayoutManager(settingsLayoutManager)
        settingsAdapter = SettingsAdapter(
            this, settingsView!!, model.settings,
            settingsLayoutManager!!
        )
        settingsView!!.setAdapter(settingsAdapter)
        settingsLayoutManager!!.setSecondScroll(1, settingsView!!)
        // Starts at the top. The adapter's init also scrolls to row 0.
        settingsView!!.scrollToPosition(0)
    }

    override fun onPause() {
        Log.d(TAG, String.format("Pause %d", hashCode()))

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, String.format("Resume %d", hashCode()))

        // top and bottom
        val decorView = window.decorView
        // Whenever the system shows the navigation bar again (the HIDE_NAVIGATION bit is cleared),
        // the listener reapplies the same full-screen flags that are set on focus gain.
        decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Reapplied each time the window regains focus, for example after a popup closes,
            // because focus changes can bring the bars back.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onDestroy() {
        Log.d(TAG, String.format("Destroy %d", hashCode()))

        super.onDestroy()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back, R.id.done -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // An open popup takes the back press first, so a second press is needed to leave the
        // screen.
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        } else {
            finish()
        }
    }

    /**
     * Binds model.settings entries to rows, and owns the keyboard cursor (the adapter position of
     * the highlighted row).
     */
    class SettingsAdapter(
        val activity: SettingsActivity, val recycler: RecyclerView,
        val settings: Settings, val layoutManager: SettingsLayoutManager
    ) : RecyclerView.Adapter<SettingsAdapter.Holder>() {
        class Holder(val adapter: SettingsAdapter, itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
            init {
                itemView.setOnClickListener(this)
                itemView.findViewById<View>(R.id.sw).setOnClickListener(this)
                itemView.findViewById<View>(R.id.install).setOnClickListener(this)
            }

            /**
             * Touch passes the clicked view, and mySelect passes null. The view is never read, so
             * both act on the row at adapterPosition.
             */
            override fun onClick(view: View?) {
                val index = adapterPosition
                // A holder that is being removed or rebound has no position, so the click is
                // ignored.
                if (index == RecyclerView.NO_POSITION) return
                val entry = adapter.settings.settings[index]

                if (entry.type == SettingsEntry.SType.APP) {
                    adapter.activity.linkToApp(entry.mask)
                } else if (entry.type == SettingsEntry.SType.SWITCH) {
                    // Flips between 0 and 1. The row is redrawn before the value is saved, so it
                    // shows the new state at once.
                    entry.mask = entry.mask xor 1
                    adapter.updateEntry(this)
                    adapter.settings.setValue(entry.id, entry.mask)
                } else if (entry.type == SettingsEntry.SType.SECTION) {
                } else if (entry.type == SettingsEntry.SType.INFO || entry.type == SettingsEntry.SType.DESC) {
                } else {
                    // The mask is captured before the popup can change entry.mask, so it can be
                    // put back afterwards.
                    val mask = entry.mask

                    // The callback runs when the popup reports a change. setValue's result picks
                    // the warning from the warnings array when it is positive, and a result of 3
                    // undoes the edit instead of redrawing the row.
                    adapter.activity.settingsPopup = SettingsPopup(adapter.activity, entry) {
                        val result = adapter.settings.setValue(entry.id, entry.mask)
                        if (result > 0) {
                            WarningPopup(adapter.activity, adapter.warnings[result])
                        }

                        if (result != 3) {
                            adapter.updateEntry(this)
                        } else {
                            entry.mask = mask
                        }
                    }
                }
            }
        }

        /**
         * NO_POSITION until the first move. A downward move from there lands on the first
         * non-section row.
         */
        var cursor = RecyclerView.NO_POSITION

        val warnings = arrayOf<Int>(
            0
        )

        init {
            recycler.scrollToPosition(0)
            recycler.requestLayout()
            // When the model asks for a cursor, the highlight starts on the first selectable row.
            if (activity.model.needCursor) updateCursor(false)
        }

        /**
         * Section headers are skipped. If no selectable row exists in that direction, the cursor
         * stays where it is. Example with [SECTION, SWITCH, LIST]: moving down from NO_POSITION
         * selects 1, moving down again selects 2, moving up returns to 1, and another up leaves it
         * at 1.
         */
        fun updateCursor(up: Boolean) {
            val oldCursor = cursor

            if (up) {
                var index = cursor - 1
                while (index >= 0) {
                    val entry = settings.settings[index]
                    if (entry.type != SettingsEntry.SType.SECTION) {
                        cursor = index
                        break
                    }

                    index -= 1
                }

                // When the row above the new cursor is a header, the list scrolls one row higher
                // so the header stays visible above the selection.
                if (settings.settings.getOrNull(cursor - 1)?.type == SettingsEntry.SType.SECTION) {
                    layoutManager.setSecondScroll(cursor, recycler)
                    recycler.scrollToPosition(cursor - 1)
                } else {
                    recycler.scrollToPosition(cursor)
                }
            } else {
                var index = cursor + 1
                while (index < settings.settings.size) {
                    val entry = settings.settings[index]
                    if (entry.type != SettingsEntry.SType.SECTION
                    ) {
                        cursor = index
                        break
                    }

                    index++
                }

                recycler.scrollToPosition(cursor)
            }

            // Both the old row and the new row are redrawn so that the highlight moves. A row that
            // is off screen has no holder and is drawn when it is bound again.
            var holder = recycler.findViewHolderForAdapterPosition(oldCursor)

            if (holder != null) {
                updateEntry(holder as Holder)
            }

            holder = recycler.findViewHolderForAdapterPosition(cursor)

            if (holder != null) {
                updateEntry(holder as Holder)
            }
        }

        override fun getItemCount(): Int {
            return settings.settings.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                this,
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.setting_layout, parent, false)
            )
        }

        /**
         * Redrawing on attach also picks up cursor moves made while the row was detached.
         */
        override fun onViewAttachedToWindow(holder: Holder) {
            super.onViewAttachedToWindow(holder)
            updateEntry(holder)
        }

        /**
         * Rebuilds the whole row from its entry. Rows are reused, so every view that a branch
         * might hide is first reset to a default.
         */
        fun updateEntry(holder: Holder) {
            val index = holder.adapterPosition
            var view = holder.itemView

            val title = view.findViewById<TextView>(R.id.title)
            val desc = view.findViewById<TextView>(R.id.desc)
            val sw = view.findViewById<SwitchCompat>(R.id.sw)
            val image = view.findViewById<ImageView>(R.id.image)
            val iDesc = view.findViewById<TextView>(R.id.idesc)
            val iImage = view.findViewById<ImageView>(R.id.iimage)
            val install = view.findViewById<Button>(R.id.install)

            // INFO, APP and DESC rows read only names[0], so those entries need at least one name.
            val entry = settings.settings[index]

            title.text = activity.getLocalText(settings.settings[index].title)
            title.visibility = View.VISIBLE
            title.setTextColor(activity.resources.getColor(R.color.titleText))
            desc.visibility = View.VISIBLE
            iDesc.visibility = View.GONE
            iImage.visibility = View.GONE
            install.visibility = View.GONE

            val info = entry.type == SettingsEntry.SType.INFO
            if (info) {
                iDesc.visibility = View.VISIBLE
                iImage.visibility = View.VISIBLE
                title.visibility = View.GONE
                desc.visibility = View.GONE
                sw.visibility = View.GONE
                image.visibility = View.GONE

                val res = entry.names[0].img
                if (res != -1) {
                    iImage.setImageResource(res)
                }
                iDesc.text = activity.getLocalText(entry.names[0].name)
            } else if (entry.type == SettingsEntry.SType.APP) {
                iDesc.visibility = View.VISIBLE
                iImage.visibility = View.VISIBLE
                install.visibility = View.VISIBLE
                title.visibility = View.GONE
                desc.visibility = View.GONE
                sw.visibility = View.GONE
                image.visibility = View.GONE

                val res = entry.names[0].img
                if (res != -1) {
                    iImage.setImageResource(res)
                }
                iDesc.text = activity.getLocalText(entry.names[0].name)
            } else if (entry.type == SettingsEntry.SType.DESC) {
                iDesc.visibility = View.VISIBLE
                iImage.visibility = View.GONE
                install.visibility = View.GONE
                title.visibility = View.GONE
                desc.visibility = View.GONE
                sw.visibility = View.GONE
                image.visibility = View.GONE

                iDesc.text = activity.getLocalText(entry.names[0].name)
            } else if (entry.type == SettingsEntry.SType.SECTION) {
                title.setTextColor(Color.RED)
                desc.visibility = View.GONE
                sw.visibility = View.GONE
                image.visibility = View.GONE
            } else if (entry.type == SettingsEntry.SType.SWITCH) {
                image.visibility = View.GONE
                sw.visibility = View.VISIBLE
                sw.isChecked = entry.mask == 1
                // The mask indexes names directly, so a switch entry needs a name for state 0 and
                // a name for state 1.
                desc.setText(activity.getLocalText(entry.names[entry.mask].name))
            } else {
                sw.visibility = View.GONE

                // Lists the names of every set option, joined by ", ", and uses the icon of the
                // first one only. Example: with 3 options and options 0 and 2 set, desc reads
                // "name0, name2" and the image comes from names[0].
                val count = entry.count()
                var text = ""
                var first = true

                for (index in 0..<count) {
                    if (entry.isSet(index) || info) {
                        if (first) {
                            if (entry.names[index].img == -1) {
                                image.visibility = View.GONE
                            } else {
                                image.visibility = View.VISIBLE
                                image.setImageResource(entry.names[index].img)
                            }

                            first = false
                        } else {
                            text += ", "
                        }

                        text += activity.getLocalText(entry.names[index].name)
                    }
                }
                desc.text = text
            }

            // The highlight appears only in cursor mode, and only on the row at the cursor
            // position.
            if (activity.model.needCursor && index == cursor) {
                view.setBackgroundColor(activity.resources.getColor(R.color.fbackground))
            } else {
                view.setBackgroundColor(activity.resources.getColor(R.color.transparent))
            }
        }

        override fun onBindViewHolder(holder: Holder, index: Int) {
            updateEntry(holder)
        }
    }

    /**
     * Acts on whatever currently has input: the cursor row when there is no popup, the popup's own
     * cursor, or dismissing a warning. If the cursor row is off screen or the cursor is unset,
     * there is no holder and nothing happens.
     */
    fun mySelect() {
        if (popupWindow == null) {
            val cursor = settingsAdapter!!.cursor
            val holder = settingsView!!.findViewHolderForAdapterPosition(cursor) as SettingsAdapter.Holder?
            holder?.onClick(null)
        } else if (!isWarningPopup) {
            settingsPopup!!.clickCursor()
        } else {
            popupWindow!!.dismiss()
        }
    }

    fun myOnKey(event: KeyEvent): Boolean {
        // Only key-down events are handled, so each press acts once. Key-up events fall through to
        // the default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        when (event.keyCode) {
            // Up and down are consumed even while a warning popup is open, where they do nothing.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_J -> {
                if (popupWindow == null) {
                    settingsAdapter!!.updateCursor(true)
                } else if (!isWarningPopup) {
                    if (settingsPopup != null) settingsPopup!!.updateCursor(true)
                }

                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_L -> {
                if (popupWindow == null) {
                    settingsAdapter!!.updateCursor(false)
                } else if (!isWarningPopup) {
                    if (settingsPopup != null) settingsPopup!!.updateCursor(false)
                }

                return true
            }

            KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_K -> {
                mySelect()

                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER -> {
                mySelect()

                return true
            }

            // Left-style keys work like back: they close an open popup first, and otherwise they
            // close the activity.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_I -> {
                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                    return true
                } else {
                    finish()
                    return true
                }
            }

            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_12 -> {
                mySelect()

                return true
            }
        }

        return false
    }

    /**
     * Keys that myOnKey reports as handled never reach the default dispatch or the focused view.
     */
    public override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (model == null) return super.dispatchKeyEvent(event)

        if (myOnKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * API 30 and later uses getInstallSourceInfo, and older versions use the deprecated call.
     * Either one can return null, for example when the app was not installed through a store.
     */
    fun getInstallerPackageName(): String? {
        if (Build.VERSION.SDK_INT >= 30) {
            return packageManager
                .getInstallSourceInfo(packageName)
                .installingPackageName
        } else {
            @Suppress("DEPRECATION")
            return packageManager.getInstallerPackageName(packageName)
        }
    }

    /**
     * flags selects which listing to open, and the installer name decides which store is used. A
     * flag that has no branch for the detected store does nothing.
     */
    fun linkToApp(flags: Int) {
        var installer = getInstallerPackageName()

        if (installer == null) {
            Log.e(TAG, "Null installer")
            return
        }

        Log.e(TAG, "Installer = " + installer)

        try {
            if (installer.contains("amazon")) {
                if (flags == 1) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("amzn://apps/android?asin=B0BD677HFN")

                    startActivity(intent)
                }
            } else if (installer.contains("google") || installer.contains("android")) {
                if (flags == 1) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=com.elrinia.giraffe")
                    // Limiting the intent to one package makes it fail rather than open elsewhere
                    // when that app is missing. The failure is caught below.
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                } else if (flags == 2) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=com.elrinia.geoview")
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                }
            }
        } catch (_: Exception) {
            Log.e(TAG, "Activity failed")
        }
    }

    companion object {
        private const val TAG = "SettingsActivity"
    }
}
