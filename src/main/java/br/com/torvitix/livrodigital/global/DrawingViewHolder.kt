/*
 * Caches the DrawingViewCell with id drawing_item so the adapter can set its band data on each
 * bind.
 */
package br.com.torvitix.livrodigital.global

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.torvitix.livrodigital.R

class DrawingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val drawingCell: DrawingViewCell = itemView.findViewById(R.id.drawing_item)
}
