/*
 * Declares a single no-argument callback, onLoadMore, for implementers to run.
 */
package esa.co.za.esa;

interface OnLoadMoreListener {
    void onLoadMore();
}
