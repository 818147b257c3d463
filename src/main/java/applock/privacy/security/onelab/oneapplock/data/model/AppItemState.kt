/*
 * Pairs an adapter view type with an untyped payload for one list row.
 */
package applock.privacy.security.onelab.oneapplock.data.model

import applock.privacy.security.onelab.oneapplock.ui.adapter.AppInfoAdapter.Companion.ViewType

class AppItemState {
    var viewType = ViewType.VIEW_UNKNOWN
    var payload: Any? = null
}
