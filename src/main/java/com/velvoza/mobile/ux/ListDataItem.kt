/*
 * A parcelable list row for a folder, view, camera, recent entry or title. It is built directly,
 * from an SDK SubItem, or from a parcel. The SubItem conversion maps the value string to a type
 * and, for folders and views, turns position into a plural count description. These descriptions
 * are cached per count in companion maps shared by all instances. writeToParcel and the parcel
 * constructor must keep the same order: title, description, childCount, id, then the type's
 * ordinal.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.velvoza.mipsdkmobile.communication.Command.SubItem
import com.velvoza.mobile.R
import java.util.HashMap
import java.util.UUID

open class ListDataItem : Parcelable {
    enum class ItemType {
        FOLDER,
        VIEW,
        CAMERA,
        RECENT,
        TITLE
    }

    val type: ItemType
    val title: String
    val id: String
    val description: String
    private val childCount: Int

    /**
     * Omitting id gives a fresh random UUID string on each call.
     */
    constructor(type: ItemType, title: String = "", id: String = UUID.randomUUID().toString(), description: String = "", childCount: Int = 0) {
        this.type = type
        this.title = title
        this.id = id
        this.description = description
        this.childCount = childCount
    }

    /**
     * Calls that pass exactly a type and a title resolve here rather than to the defaulted
     * constructor; the result is the same.
     */
    constructor(type: ItemType, title: String) {
        this.type = type
        this.title = title
        this.id = UUID.randomUUID().toString()
        this.description = ""
        this.childCount = 0
    }

    constructor(item: SubItem, context: Context) {
        // The SubItem's name becomes the id, its type string the title, and its position the child
        // count.
        this.id = item.name
        this.title = item.type
        this.childCount = item.position

        // Matching is exact and case-sensitive; any other value, for example "camera", becomes
        // TITLE.
        this.type = when(item.value) {
            "Camera" -> ItemType.CAMERA
            "Folder" -> ItemType.FOLDER
            "View" -> ItemType.VIEW
            else -> ItemType.TITLE
        }

        // This when covers every ItemType, and only FOLDER and VIEW get a count text. For example,
        // a folder with position 3 gets the numberOfItems plural formatted with 3.
        this.description = when(this.type) {
            ItemType.CAMERA -> ""
            ItemType.FOLDER -> folderDescription(item.position, context)
            ItemType.VIEW -> viewDescription(item.position, context)
            ItemType.TITLE -> ""
            ItemType.RECENT -> ""
        }
    }

    constructor(parcel: Parcel) {
        this.title = parcel.readString()!!
        this.description = parcel.readString()!!
        this.childCount = parcel.readInt()
        this.id = parcel.readString()!!
        // The ordinal written last by writeToParcel indexes values(), so reordering the enum
        // changes how a stored parcel reads back.
        this.type = ItemType.values()[parcel.readInt()] // Should there be some error handling if index is wrong (e.g. data is corrupt)?
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.title)
        out.writeString(this.description)
        out.writeInt(this.childCount)
        out.writeString(this.id)
        out.writeInt(this.type.ordinal)
    }

    private fun folderDescription(childCount: Int, context: Context): String {
        // Returns the cached text for this count, and only formats and stores a new one on a miss.
        return folderDescriptions[childCount]
            ?: context.resources.getQuantityString(R.plurals.numberOfItems, childCount, childCount)
                .also { folderDescriptions[childCount] = it }
    }

    private fun viewDescription(childCount: Int, context: Context): String {
        return viewDescriptions[childCount]
            ?: context.resources.getQuantityString(R.plurals.numberOfCameras, childCount, childCount)
                .also { viewDescriptions[childCount] = it }
    }

    companion object {
        /**
         * Shared by every instance and never cleared; each gains one entry per distinct count
         * seen.
         */
        private val folderDescriptions = HashMap<Int, String>()
        private val viewDescriptions = HashMap<Int, String>()

        @JvmField
        val CREATOR: Parcelable.Creator<ListDataItem> = object : Parcelable.Creator<ListDataItem> {
            override fun createFromParcel(parcel: Parcel): ListDataItem {
                return ListDataItem(parcel)
            }

            override fun newArray(size: Int): Array<ListDataItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Produces {TYPE,title,id}, for example {CAMERA,Lobby,…}; the description and child count are
     * left out.
     */
    override fun toString(): String {
        val strBuffer = StringBuffer()
        strBuffer.append('{')
            .append(this.type)
            .append(',')
            .append(this.title)
            .append(',')
            .append(this.id)
            .append('}')
        return strBuffer.toString()
    }
}
