/*
 * Turns a list of FileModel items into rows built from the file_recycler_item layout for a
 * RecyclerView. ListAdapter keeps the current list and works out row changes from the
 * FileModelDiffCallback item callback whenever swapData submits a new list.
 */
package zennetro.gzxzextract.resultfragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.FileModel

class ResultAdapter : ListAdapter<FileModel, ResultAdapter.ResultViewHolder>(FileModelDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row to the parent itself, while
        // passing the parent still lets the layout's root parameters apply.
        val view = inflater.inflate(R.layout.file_recycler_item, parent, false)
        return ResultViewHolder(view)
    }


    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val item = getItem(adapterPosition)
        }

        fun bind(item: FileModel) {
            itemView.apply {

            }
        }

    }

    fun swapData(data: List<FileModel>) {
        // ListAdapter ignores a submitted list that is the same instance as the current one, so a
        // fresh copy is passed each time.
        submitList(data.toMutableList())
    }

    private class FileModelDiffCallback : DiffUtil.ItemCallback<FileModel>() {
        override fun areItemsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            TODO("not implemented")
        }

        override fun areContentsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            TODO("not implemented")
        }

    }
}
