/*
 * Backs a RecyclerView with one DrawingViewCell per screen-height band of the document. Each bind
 * fetches that band's drawings from DataManager and passes them, the position and the band's
 * starting y to the cell held by DrawingViewHolder. Every cell is Global.screenHeight tall except
 * the last.
 */
package br.com.torvitix.livrodigital.global

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.torvitix.livrodigital.R
import br.com.torvitix.livrodigital.database.draw.DataManager

/**
 * One cell per screen-height band of the document; Global.getCellNumber() cells in all.
 */
class DrawingViewAdapter(val context: Context) : RecyclerView.Adapter<DrawingViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawingViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_drawing_cell, parent, false)
        return DrawingViewHolder(view)
    }

    override fun onBindViewHolder(holder: DrawingViewHolder, position: Int) {
        // For position 2 and a screenHeight of 1000, bottomHeight is 2000 and topHeight 3000;
        // getDrawList takes the larger bound first.
        val bottomHeight = Global.screenHeight * position
        val topHeight = Global.screenHeight * (position + 1)
        val list = DataManager.getDrawList(topHeight, bottomHeight)
        holder.drawingCell.position = position
        // This equals bottomHeight; the cell subtracts it from stored y values so that they become
        // local to the cell.
        holder.drawingCell.startHeight = Global.screenHeight * position
        holder.drawingCell.list = list
        // Only the last cell takes Global.getLastCellSize(); every other cell is one screen high.
        if (position == Global.getCellNumber() - 1) {
            holder.drawingCell.layoutParams = ConstraintLayout.LayoutParams(
                holder.drawingCell.width,
                Global.getLastCellSize()
            )
        } else {
            holder.drawingCell.layoutParams = ConstraintLayout.LayoutParams(
                holder.drawingCell.width,
                Global.screenHeight
            )
        }
    }

    override fun getItemCount(): Int {
        // This count must agree with the last-cell test in onBindViewHolder, or the short last
        // cell would be sized as a full screen.
        return Global.getCellNumber()
    }
}
