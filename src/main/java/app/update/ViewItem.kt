/*
 * Models the rows the adapter can show; each subclass fixes its view type from ItemViewType, so
 * the adapter can pick a layout from the item alone.
 */
package app.update

import api.ApiError
import update.UpdateModel

sealed class ViewItem(val viewType: Int) {

    object LoadingItem : ViewItem(ItemViewType.LOADING_VIEW_TYPE.viewType)

    class DataItem(val info: UpdateModel) :
        ViewItem(ItemViewType.DATA_VIEW_TYPE.viewType) {

        /**
         * Click callbacks start null and are mutable, so they can be attached after the item is
         * built.
         */
        var onCloseClick: (() -> Unit)? = null

        var onReleaseNotesClick: (() -> Unit)? = null
    }

    class ErrorItem(val error: ApiError) : ViewItem(ItemViewType.ERROR_VIEW_TYPE.viewType) {

        var onRetryClick: (() -> Unit)? = null
    }


    class EmptyItem(val onClickItem: () -> Unit) : ViewItem(ItemViewType.EMPTY_VIEW_TYPE.viewType)

}
