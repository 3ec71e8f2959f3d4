/*
 * Shows invited phone numbers in a list, one row per key of the invites map, reusing the member
 * cell layout with the location and accessory views hidden. Row order follows the map's key
 * iteration order, and removeAt deletes the key at a position in that same order before notifying
 * the list.
 */
package com.cyvotor.eventphotos.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.eventphotos.R
import de.hdodenhof.circleimageview.CircleImageView

class InviteAdapter(private val context: Context, invites: MutableMap<String, Boolean>?) : RecyclerView.Adapter<InviteAdapter.ViewHolder>() {

    /**
     * When a map is given, the adapter holds that same map object, so removeAt also changes the
     * caller's map; a null map gives an empty list.
     */
    private var invites: MutableMap<String, Boolean> = invites ?: mutableMapOf()

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarImageView: CircleImageView? = itemView.findViewById(R.id.avatarImageView)
        val userNameTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val locationTextView: TextView = itemView.findViewById(R.id.locationTextView)
        val accessoryImageView: ImageView = itemView.findViewById(R.id.accessoryImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_member, parent, false)
        val holder = ViewHolder(view)
        // Location is hidden once per created holder because binding never sets it.
        holder.locationTextView.visibility = View.GONE
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Position selects the key at that index in the map's iteration order; the Boolean values
        // are never read.
        val userPhones = invites.keys.toTypedArray()
        val phone = userPhones[position]
        holder.userNameTextView.text = phone

        holder.accessoryImageView.visibility = View.GONE
    }

    override fun getItemCount(): Int = invites.size

    fun removeAt(position: Int) {
        invites.remove(invites.keys.toTypedArray()[position])
        notifyItemRemoved(position)
    }
}
