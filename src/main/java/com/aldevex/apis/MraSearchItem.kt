package com.aldevex.apis

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.DrawableIds
import com.aldevex.search.HomeOptions
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A search item (a suggestion picked or a saved search's item): its type and what it searches for. */
@Serializable
class MraSearchItem @JvmOverloads constructor(
    private val type: String? = null,
    var displayString: String? = null,
    var status: String? = null,
    var query: String? = null,
    var mlsNumber: String? = null,
    var mlsId: Int = 0,
    var url: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var isNeighborhood: Boolean = false,
    var isSchoolDistrict: Boolean = false,
    var metadata: MutableMap<String, String> = HashMap(),
) : Parcelable {

    /** A search for the account's hidden listings, which shows its own icon. */
    @Transient
    var hiddenListings: Boolean = false

    fun getType(): HomeOptions.SearchItem? = HomeOptions.SearchItem.fromString(type)

    /** The text a FILTER item searches all listings for. */
    fun getSearchText(): String? = query

    fun getDisplayStringNoHtml(): String = displayString?.replace(Regex("<[^>]*>"), "") ?: ""

    /** The icon shown beside the item in the search field and the suggestions. */
    fun getDrawableId(): Int = when {
        hiddenListings -> DrawableIds.ic_hidden_listings
        getType() == HomeOptions.SearchItem.CURRENT_LOCATION -> DrawableIds.ic_current_location
        getType() == HomeOptions.SearchItem.LISTING -> DrawableIds.ic_listing
        else -> DrawableIds.ic_place
    }

    /** The display text without markup, else the query, else the MLS number. */
    fun getSearchTitle(): String? =
        displayString?.replace(Regex("<[^>]*>"), "")?.takeUnless { it.isBlank() } ?: query ?: mlsNumber

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(type, displayString, status, query, mlsNumber, url).forEach(dest::writeString)
        dest.writeInt(mlsId)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeInt(if (isNeighborhood) 1 else 0)
        dest.writeInt(if (isSchoolDistrict) 1 else 0)
        dest.writeMap(metadata)
        dest.writeInt(if (hiddenListings) 1 else 0)
    }

    companion object {
        /** The items of a JSON array, as the server sends suggestions. */
        @JvmStatic
        fun listFromJson(json: String): List<MraSearchItem> =
            Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(serializer()), json)

        @JvmStatic
        fun listToJson(items: List<MraSearchItem>): String = Json.encodeToString(ListSerializer(serializer()), items)

        @JvmStatic
        fun mraSearchItemFromType(type: HomeOptions.SearchItem) = MraSearchItem(type.getJsonName())

        @JvmField
        val CREATOR = object : Parcelable.Creator<MraSearchItem> {
            override fun createFromParcel(p: Parcel): MraSearchItem {
                val s = List(6) { p.readString() }
                val item = MraSearchItem(s[0], s[1], s[2], s[3], s[4], p.readInt(), s[5], p.readDouble(), p.readDouble(),
                    p.readInt() != 0, p.readInt() != 0)
                p.readMap(item.metadata, String::class.java.classLoader)
                item.hiddenListings = p.readInt() != 0
                return item
            }

            override fun newArray(size: Int) = arrayOfNulls<MraSearchItem>(size)
        }
    }
}

/** FilterCriteria's JSON form of its search item. */
object MraSearchItemSerializer : KSerializer<MraSearchItem> by MraSearchItem.serializer()
