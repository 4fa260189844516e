/*
 * Reuses the network error screen with no-response title, message and icon, set after
 * super.initViews creates the binding.
 */
package com.skt.tid.view.error

import com.skt.tid.tid.R

class TidNoResponseActivity : TidNetworkErrorActivity() {

    override fun initViews() {
        super.initViews()
        binding.errorTitle.setText(R.string.error_no_response_title)
        binding.errorMessage.setText(R.string.error_no_response_message)
        binding.errorIcon.setImageResource(R.drawable.icon_no_response)
    }
}
