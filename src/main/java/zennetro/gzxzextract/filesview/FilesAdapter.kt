/*
 * Shows a list of file entries in a RecyclerView and tracks which of them the user has selected.
 * Callers hand in new listings through swapData. submitList re-marks any entry whose path is in
 * selectedFiles and keeps the list it passed on in cachedData. The selection methods flip
 * isSelected on those same cached objects, resubmit a copy of the list and force a redraw.
 * selectItem and unselectItem publish whether anything is selected through selectionStatusFlow.
 */
package zennetro.gzxzextract.filesview

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import zennetro.gzxzextract.R
import zennetro.gzxzextract.utils.FileModel
import zennetro.gzxzextract.utils.Utils
import zennetro.gzxzextract.utils.toFileSizeString

import java.io.File

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class FilesAdapter :
    ListAdapter<FileModel, FilesAdapter.FilesHolder>(FileModelDiffCallback()) {

    /**
     * A null handler means taps are ignored. A long tap is still consumed by the listener set in
     * bind.
     */
    private var onSingleTap: ((FileModel) -> Unit)? = null
    private var onLongTap: ((FileModel) -> Unit)? = null

    /**
     * Replay 1 with DROP_OLDEST means tryEmit never fails, and a new collector at once gets the
     * latest selection state.
     */
    private val selectionMutableFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val selectionStatusFlow: SharedFlow<Boolean> = selectionMutableFlow

    /**
     * Holds the last non-null list given to submitList, and the same object instances the differ
     * holds. Selection methods mutate these in place.
     */
    var cachedData: List<FileModel> = emptyList()
    /**
     * Selection is matched by path, so it outlives the FileModel instances of one listing.
     */
    var selectedFiles = mutableListOf<FileModel>()

    fun setOnClickListener(clickListener: ((FileModel) -> Unit)?) {
        this.onSingleTap = clickListener
    }

    fun setOnLongClickListener(clickListener: ((FileModel) -> Unit)?) {
        this.onLongTap = clickListener
    }

    inner class FilesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: FileModel) {
            itemView.findViewById<TextView>(R.id.itemText).text = item.title

            // Set an icon for the item
            when {
                // Selection is checked first, so a selected folder or file shows ic_selected
                // instead of its type icon.
                item.isSelected -> itemView.findViewById<ImageView>(R.id.itemIcon).setImageResource(R.drawable.ic_selected)

                item.isDirectory -> itemView.findViewById<ImageView>(R.id.itemIcon).setImageResource(R.drawable.ic_new_folder)
                Utils.isVideoFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_video)

                Utils.isMusicFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_music)

                Utils.isDocFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_document)

                Utils.isImageFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_image)

                Utils.isPdfFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_pdf)

                // isSupportedFormat is tested after the media, document, image and pdf checks, so
                // an extension matched earlier keeps that earlier icon.
                Utils.isSupportedFormat(item.extension.lowercase()) -> itemView.findViewById<ImageView>(
                    R.id.itemIcon
                ).setImageResource(R.drawable.ic_archive)

                else -> itemView.findViewById<ImageView>(R.id.itemIcon)
                    .setImageResource(R.drawable.ic_new_file)
            }

            // Change the file icon and text color depending on the file is supported or not
            if (Utils.isSupportedFormat(item.extension.lowercase())) {
                // This tint also applies to ic_selected, so a selected supported file gets a
                // supportFileColor checkmark.
                itemView.findViewById<ImageView>(R.id.itemIcon)
                    .setColorFilter(ContextCompat.getColor(itemView.context, R.color.supportFileColor))
                itemView.findViewById<TextView>(R.id.itemText)
                    .setTextColor(ContextCompat.getColor(itemView.context, R.color.supportFileColor))
                itemView.findViewById<TextView>(R.id.itemText)
                    .setTypeface(Typeface.DEFAULT_BOLD)
            } else {
                itemView.findViewById<ImageView>(R.id.itemIcon)
                    .setColorFilter(ContextCompat.getColor(itemView.context, R.color.textColor))
                itemView.findViewById<TextView>(R.id.itemText)
                    .setTextColor(ContextCompat.getColor(itemView.context, R.color.textColor))
                itemView.findViewById<TextView>(R.id.itemText).setTypeface(Typeface.DEFAULT)
            }

            // Set the size of the file if its not a folder
            if (item.isDirectory) {
                itemView.findViewById<TextView>(R.id.itemFileSize).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.itemFileSize).visibility = View.VISIBLE
                // File.length() reads the file system on every bind and gives 0 for a path that
                // does not exist.
                itemView.findViewById<TextView>(R.id.itemFileSize).text =
                    File(item.path).length().toFileSizeString()
            }
            // Listeners are set again on each bind because holders are recycled, and the lambda
            // must capture the item now shown.
            itemView.setOnClickListener {
                onSingleTap?.invoke(item)
            }
            itemView.setOnLongClickListener {
                onLongTap?.invoke(item)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }

    /**
     * An item's identity is its title, and its content is its path plus its selection flag. Two
     * entries with the same title in different folders are therefore diffed as the same row.
     */
    private class FileModelDiffCallback : DiffUtil.ItemCallback<FileModel>() {
        override fun areItemsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            return oldItem.title == newItem.title
        }

        override fun areContentsTheSame(oldItem: FileModel, newItem: FileModel): Boolean {
            return oldItem.path == newItem.path && oldItem.isSelected == newItem.isSelected
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FilesHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.file_recycler_item, parent, false)
        return FilesHolder(view)
    }

    override fun onBindViewHolder(holder: FilesHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    fun swapData(data: List<FileModel>) {
        // Copies into a new mutable list, which the overridden submitList requires and may mutate.
        submitList(data.toMutableList())
    }

    /**
     * Entries whose path is in selectedFiles are marked selected before the list is handed to the
     * differ, so a fresh listing keeps the selection.
     */
    override fun submitList(list: MutableList<FileModel>?) {
        if (list != null) {
            val selectedItems = list.filter { file ->
                selectedFiles.any { selectedFile -> selectedFile.path == file.path }
            }

            for (i in selectedItems) {
                val index = list.indexOf(i)
                if (index == -1) {
                    continue
                }
                list[index].isSelected = true
            }
        }
        // A null list clears the display but leaves cachedData holding the previous listing.
        super.submitList(list)
        if (list != null) {
            cachedData = list
        }
    }

    fun selectItem(item: FileModel) {
        val index = cachedData.indexOf(item)
        if (index != -1) {
            cachedData[index].isSelected =
                !cachedData[index].isSelected
            // selectedFiles is updated first, because submitList marks its paths selected.
            if (cachedData[index].isSelected) selectedFiles.add(cachedData[index])
            else selectedFiles.removeAll { it.path == cachedData[index].path }
            // The copy is needed because AsyncListDiffer ignores a list that is the same instance
            // as the current one.
            submitList(cachedData.toMutableList())
            // The old and new lists share the same FileModel objects, so the differ sees no
            // content change. This call forces the row to be redrawn.
            notifyItemChanged(index)
        }
        // Runs even when the item was not found, and then it republishes the current state.
        MainScope().launch {
            selectionMutableFlow.tryEmit(cachedData.any { file ->
                file.isSelected
            })
        }
    }

    fun unselectItem(item: FileModel) {
        val index = cachedData.indexOf(item)
        if (index != -1) {
            cachedData[index].isSelected = false
            selectedFiles.removeAll {
                it.path == cachedData[index].path
            }
            // selectedFiles is pruned before resubmitting; otherwise submitList would mark the
            // path selected again.
            submitList(cachedData.toMutableList())
        }
        MainScope().launch {
            selectionMutableFlow.tryEmit(cachedData.any { file ->
                file.isSelected
            })
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the adapter's
     * selection.
     */
    fun getSelectedItems(): MutableList<FileModel> {
        return selectedFiles
    }

    fun clearSelection() {
        // Only the path list is cleared. The isSelected flags and the shown rows stay as they are.
        selectedFiles.clear()
    }

    fun selectAll() {
        // The "..." row stands for the parent folder, so it is never selected.
        cachedData.forEach { it.isSelected = !it.isBackRow }
        submitList(cachedData.toMutableList())
        // Paths already present are skipped, so repeated selectAll calls add no duplicates.
        selectedFiles.addAll(cachedData.filter { it.isSelected && selectedFiles.none { s -> s.path == it.path } })
        // A full refresh is needed for the same reason as in selectItem: the flags changed on
        // shared instances that the differ cannot detect.
        notifyDataSetChanged()
    }

    fun unselectAll() {
        cachedData.forEach { it.isSelected = false }
        // Cleared before submitList so it cannot re-mark these paths as selected.
        selectedFiles.clear()
        submitList(cachedData.toMutableList())
        notifyDataSetChanged()
    }
}
