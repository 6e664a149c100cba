/*
 * Shows a referral screen. Once its view exists it joins EventBus, sets the logo for the current
 * mode and posts a request for the friend list through ApiManager. When the asynchronous success
 * callback gets a "complete" result, it reads the share url, the current referral points, an icon
 * url and the friend array, and builds a FriendGetFriendModel from them. It then draws a QR code,
 * fills the highlight text and calls bindView and bindEvent, in that order. A ChangeModeEvent
 * updates the shared ApiHelper.mode and swaps the logo until onDestroyView unregisters the
 * fragment.
 */
package com.adapter.oishi.Fragment

import adapter.com.extention.loadImage
import adapter.com.extention.setQRCode
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adapter.oishi.API.ApiHelper
import com.adapter.oishi.API.ApiManager
import com.adapter.oishi.Adapter.FriendGetFriendAdapter
import com.adapter.oishi.BaseObject.BaseOnActivity
import com.adapter.oishi.EventBusModel.ChangeModeEvent
import com.adapter.oishi.Model.FriendGetFriendModel
import com.adapter.oishi.Model.FriendInfoModel
import com.adapter.oishi.R
import digital.adapter.oishi.Activity.R as ActivityR
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [FriendGetFriedndFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class FriendGetFriedndFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Stays null until a "complete" response arrives; bindView and the clipboard listener
     * dereference it with !!, so they depend on the success path setting it first.
     */
    private var friendGetFriend: FriendGetFriendModel? = null
    private var adapter: FriendGetFriendAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the fragment is built without newInstance, arguments is null and both params stay
        // null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_friend_get_friednd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus throws if one subscriber registers twice, so a repeated onViewCreated on the
        // same instance must not register again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The request returns later, so bindMode sets the logo now from whatever ApiHelper.mode
        // holds at this moment.
        callApiGetFriend()
        bindMode()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering along with the view stops ChangeModeEvent from reaching bindMode, whose
        // requireView would throw once the view is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    private fun callApiGetFriend() {
        val params = ApiManager.ApiMangerParams()
        params.mHMRequest = BaseOnActivity.getInstance().getRequest()
        params.url = ApiHelper.URL_PROFILE_GET_FRIEND
        // The request is posted with isShowDialog set to false.
        params.isShowDialog = false
        ApiManager(activity, object : ApiManager.ApiManagerListener {
            // Every callback except the JSON onSuccess only logs, so on failure the screen keeps
            // its layout defaults and the list is not bound.
            override fun onFail(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onFail")
            }

            override fun onUpdateView(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onUpdateView")
            }

            override fun onDisconnect() {
                BaseOnActivity.getInstance().Log("onDisconnect")
            }

            override fun onInvalidToken() {
                BaseOnActivity.getInstance().Log("onInvalidToken")
            }

            override fun onSuccess(response: String?) {
                BaseOnActivity.getInstance().Log("onSuccess")
            }

            override fun onSuccess(jResponse: JSONObject?) {
                BaseOnActivity.getInstance().Log("onSuccess")
                // The screen was left before the answer came: there is no view to fill.
                if (view == null) return
                val friendList = ArrayList<FriendInfoModel>()
                // A null response throws here. Any result other than "complete" leaves the screen
                // unfilled.
                if (jResponse!!.has("result")) {
                    if (jResponse.getString("result").equals("complete")) {
                        // JSONObject.getString throws JSONException when a key is missing, so each
                        // of these fields must be present in a complete response.
                        val shareURL = jResponse.getString("url")
                        val currentRefPoint = jResponse.getString("currentrefpoint")
                        val urlIconAssetPoint = jResponse.getString("assetthumb")

                        //icon point
                        val ivIconPoint: ImageView =
                            requireView().findViewById(ActivityR.id.ivBadgePoint)
                        ivIconPoint.loadImage(urlIconAssetPoint)

                        //friendlist
                        val jsonArray = jResponse.getJSONArray("friendlist")
                        val numRow = jsonArray.length()
                        // Each array entry becomes one FriendInfoModel, in array order. For
                        // example, two entries give a two-item list, and an empty array gives an
                        // empty list that bindView hides.
                        for (i in 0 until numRow) {
                            val name: String =
                                jsonArray.getJSONObject(i).getString("name")
                            val phoneNumber: String =
                                jsonArray.getJSONObject(i).getString("mobile")
                            val date: String =
                                jsonArray.getJSONObject(i).getString("date")

                            val friendInfo = FriendInfoModel(name, phoneNumber, date)
                            friendList.add(friendInfo)
                        }

                        // This must be assigned before bindView and bindEvent run, because both
                        // read it.
                        friendGetFriend = FriendGetFriendModel(friendList, shareURL)

                        val ivQRCode: ImageView = requireView().findViewById(ActivityR.id.ivQRCode)
                        // The QR code encodes the same url that the clipboard listener copies.
                        ivQRCode.setQRCode(shareURL, 500, 500)

                        // Put the current referral points into the highlight text
                        val tvHilight: TextView = requireView().findViewById(ActivityR.id.tvHilight)
                        var text = tvHilight.text.toString()
                        // Every "xxx" in the layout text is replaced. For example, "You have xxx
                        // points" with currentrefpoint "120" becomes "You have 120 points".
                        text = text.replace("xxx", currentRefPoint)
                        tvHilight.text = text
                        bindView()
                        bindEvent()
                    }
                }
            }
        }).doPostSOAP(params)
    }

    /**
     * Receives mode changes posted on the default bus and stores them in the shared ApiHelper.mode
     * before redrawing the logo.
     */
    @Subscribe
    fun onEvent(modeEvent: ChangeModeEvent) {
        ApiHelper.mode = modeEvent.mode
        bindMode()
    }

    private fun bindMode() {
        // Any mode other than exactly "day", including an empty one, selects the night logo.
        if (ApiHelper.mode.equals("day")) {
            val im_logo: ImageView = requireView().findViewById(ActivityR.id.ivLogo)
            im_logo.loadImage(R.drawable.logo_oishi_redeem)
        } else {
            val im_logo: ImageView = requireView().findViewById(ActivityR.id.ivLogo)
            im_logo.loadImage(R.drawable.logo_oishi_redeem_night_mode)
        }
    }

    private fun bindView() {
        val text = resources.getText(R.string.friend_get_friend_text_share_url).toString()
        val content = SpannableString(text)
        // The span covers the whole string, from index 0 to its length, so the link text is fully
        // underlined.
        content.setSpan(UnderlineSpan(), 0, text.length, 0)
        requireView().findViewById<TextView>(ActivityR.id.tvShareUrl).text = content

        // With no friends, both the list and its heading image are hidden. Otherwise both are
        // shown and a new adapter is attached, replacing any earlier one.
        if (friendGetFriend!!.friendList.isEmpty()) {
            requireView().findViewById<RecyclerView>(ActivityR.id.recyclerView).visibility = View.GONE
            requireView().findViewById<ImageView>(ActivityR.id.ivTopicHistoryFriendGetFriend).visibility =
                View.GONE
        } else {
            requireView().findViewById<RecyclerView>(ActivityR.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ActivityR.id.ivTopicHistoryFriendGetFriend).visibility =
                View.VISIBLE
            // The adapter receives the model's list directly and uses the activity's base context.
            val friendAdapter = FriendGetFriendAdapter(
                requireActivity().baseContext,
                friendGetFriend!!.friendList
            )

            requireView().findViewById<RecyclerView>(ActivityR.id.recyclerView).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(ActivityR.id.recyclerView).adapter =
                friendAdapter
        }

    }

    private fun bindEvent() {
        // Copy the share url to the clipboard
        requireView().findViewById<TextView>(ActivityR.id.tvShareUrl).setOnClickListener {
            // The listener reads friendGetFriend at click time, so it copies the url from the
            // latest response.
            val clipboard =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("label", friendGetFriend!!.url)
            clipboard!!.setPrimaryClip(clip)

            Toast.makeText(
                context,
                getString(R.string.friend_get_friend_text_share_url_copy_success),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * newInstance stores its values in the fragment's arguments Bundle, which onCreate reads back
     * into param1 and param2.
     */
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FriendGetFriedndFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FriendGetFriedndFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
