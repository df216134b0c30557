/*
 * Shows a list of parks in a RecyclerView with one footer row after them, binding each park's
 * name, distance and free-space count. Clicks come back through the adapter itself: each bound row
 * and map icon stores its position in its tag, and onClick reads that tag to pick the park passed
 * to the item or map listener. setData swaps in a new list and redraws every row.
 */
package com.elvitor.easylife.activity.parking

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvitor.easylife.R
import com.elvitor.easylife.bean.lifepay.Park

class ParkAdapter(val context: Context) :RecyclerView.Adapter<RecyclerView.ViewHolder>(),View.OnClickListener{
    private var mapClickListener:MapClickListener? = null
    private var itemClickListener : ItemClickListener? = null
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the last
     * position always gets footType.
     */
    private val itemType = 0
    private val footType = 1

    var parks = mutableListOf<Park>()
    fun setOnItemClickListener(onItemClickListener:ItemClickListener){
        itemClickListener = onItemClickListener
    }

    fun setOnMapClickListener(onMapClickListener:MapClickListener){
        mapClickListener = onMapClickListener
    }

    /**
     * Relies on the tag set in onBindViewHolder, so pos is the row's position at its last bind;
     * views with other ids fall through the when and do nothing.
     */
    override fun onClick(v: View?) {
        val pos = v?.tag as Int
        when(v?.id){
            R.id.iconmap_id -> mapClickListener?.onMapClick(parks[pos])
            R.id.itemlayout_id -> itemClickListener?.onItemClick(parks[pos])
        }
    }
    inner class ParkViewHolder(view: View) :RecyclerView.ViewHolder(view){
        var parkName = view.findViewById<TextView>(R.id.parkname_id)!!
        var count = view.findViewById<TextView>(R.id.count_id)!!
        var mapIcon = view.findViewById<ImageView>(R.id.iconmap_id)!!
        var distance = view.findViewById<TextView>(R.id.distance_id)!!
        var itemLayout = view.findViewById<LinearLayout>(R.id.itemlayout_id)!!
    }
    inner class FootViewHolder(view: View): RecyclerView.ViewHolder(view){
        var reminderText : TextView = view.findViewById(R.id.text_reminder)!!
    }

    /**
     * Keeps the given list itself and redraws every row, the footer included.
     */
    fun setData(d:MutableList<Park>){
        parks = d
        notifyDataSetChanged()
    }
    /**
     * With 3 parks the count is 4; with none it is 1, so only the footer shows.
     */
    override fun getItemCount(): Int {
        // one extra row for the footer
        return if (parks.size != 0) parks.size+1 else 1

    }

    override fun getItemViewType(position: Int): Int {
        // With 4 rows, position 3 is the footer and positions 0 to 2 are parks.
        return if (position + 1 == itemCount) {
            footType
        } else {
            itemType
        }
    }

    /**
     * Any view type other than the two codes falls back to a park row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        if(viewType == itemType){
            val view = LayoutInflater.from(context).inflate(R.layout.parking_item,parent,false)
            holder = ParkViewHolder(view)
        }else if (viewType == footType){
            val view = LayoutInflater.from(context).inflate(R.layout.park_foot,parent,false)
            holder = FootViewHolder(view)
        }else{
            val view = LayoutInflater.from(context).inflate(R.layout.parking_item,parent,false)
            holder = ParkViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows get no binding, so their text comes from the layout.
        if(holder is ParkViewHolder){
            holder.parkName.text  = parks[position].parkName
            holder.distance.text = "距您"+parks[position].distance
            // Shows the smaller of spare and total, in red when it is zero: spare 12 and total 10
            // shows 10 in dark gray, while spare 0 and total 10 shows 0 in red.
            if (parks[position].spare > parks[position].total) {
                holder.count.text  = "" + parks[position].total
                if (parks[position].total == 0) {
                    holder.count.setTextColor(ContextCompat.getColor(context, R.color.red))
                } else {
                    holder.count.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
                }
            } else {
                holder.count.text  = "" + parks[position].spare
                if (parks[position].spare == 0) {
                    holder.count.setTextColor(ContextCompat.getColor(context, R.color.red))
                } else {
                    holder.count.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
                }
            }
            // Tags are rewritten on every bind so a recycled view reports its current position.
            holder.itemLayout.tag = position
            holder.itemLayout.setOnClickListener(this)
            holder.mapIcon.tag = position
            holder.mapIcon.setOnClickListener(this)
        }
    }


    /**
     * Implemented by the host to receive the park whose map icon or row was tapped.
     */
    interface MapClickListener {
        fun onMapClick(park : Park)
    }
    interface ItemClickListener {
        fun onItemClick(park : Park)
    }
 }
