package com.adapter.oishi.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.adapter.oishi.Model.FriendInfoModel
import com.adapter.oishi.R

/**
 * The friends who joined with the user's share link: one row each with the name, the masked
 * mobile number and the join date, in the order the server lists them.
 */
class FriendGetFriendAdapter(val context: Context, val lstFriend: ArrayList<FriendInfoModel>) :
    RecyclerView.Adapter<FriendGetFriendAdapter.FriendViewHolder>() {

    class FriendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFriendName: TextView = itemView.findViewById(R.id.tvFriendName)
        val tvFriendMobile: TextView = itemView.findViewById(R.id.tvFriendMobile)
        val tvFriendDate: TextView = itemView.findViewById(R.id.tvFriendDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
        // The parent's context carries the activity theme, so rows inflate like the rest of the page.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend_get_friend, parent, false)
        return FriendViewHolder(view)
    }

    override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
        val friend = lstFriend[position]
        holder.tvFriendName.text = friend.name
        holder.tvFriendMobile.text = friend.mobile
        holder.tvFriendDate.text = friend.date
    }

    override fun getItemCount(): Int = lstFriend.size
}
