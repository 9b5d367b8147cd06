/*
 * Adds an edit mode to ArrayAdapter rows. enableEdit turns editing on by supplying a delete
 * listener, and setEditListener wires each view holder's edit and delete buttons. showEdit shows
 * or hides a row's edit button and drag handle according to mEditMode and dragTag. cancelEditing
 * returns the last clicked row's controls to their idle look and runs before every
 * notifyDataSetChanged, and dropItem moves a row and flags the order as changed.
 */
package com.lorrazo.xlib.ui.adapter;

import android.view.View;

import com.lorrazo.xlib.ui.Res;

public abstract class ArrayEditableAdapter extends ArrayAdapter {
	
	private View.OnClickListener editClickListener;
	private View.OnClickListener deleteClickListener;
	/**
	 * 保存上一次点击edit控件的list_item
	 */
    BaseViewHolder lastHolder;
	protected boolean mEditMode = false;
	//用来标记是否支持拖拽，并存放拖拽数据
	Object dragTag = null;
	private boolean orderChanged = false;	
    	
	
	/**
	 * 是否允许编辑项目
	 * @return 允许编辑项目时返回true
	 */
	public boolean canEdit() {
		// Editing is enabled exactly when enableEdit received a non-null delete listener.
		return editClickListener!=null;
	}
	
	/**
	 * 取消编辑
	 */
	public void cancelEditing() {
		if(this.lastHolder != null){
			// The drag handle is shown again only while in edit mode; the delete button is hidden
			// and the edit button gets its default background.
			if(this.lastHolder.ivDrag != null && mEditMode)
				this.lastHolder.ivDrag.setVisibility(View.VISIBLE);
			this.lastHolder.btnDelete.setVisibility(View.GONE);
			this.lastHolder.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_1);
		}
	}
	
	/** drop item to other index position
	 * @param fromIndex
	 * @param toIndex
	 */
	public void dropItem(int fromIndex, int toIndex) {
		if (fromIndex>=0 && toIndex>=0 && fromIndex!=toIndex) {
			// fromIndex must be below the row count, while toIndex is clamped. For example, with 5
			// rows, moving row 1 to index 9 removes it and reinserts it last, at index 4.
			if (toIndex >= this.items.size())
				toIndex = this.items.size()-1;
			this.orderChanged = true;
			Item item = (Item)this.items.get(fromIndex);
			this.items.remove(fromIndex);
			this.items.add(toIndex, item);
			// The source index moves with its row, so getItemIndex still maps every row to its own
			// element.
			if (this.filterIndexes != null)
				this.filterIndexes.add(toIndex, this.filterIndexes.remove(fromIndex));
						
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * 使能编辑项目
	 * @param deleteClickListener 删除项目的按钮点击事件侦听器
	 * @return void
	 */
	public void enableEdit(View.OnClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;	
		if (this.deleteClickListener != null)
			this.editClickListener = new EditClickListener(this);
		else
			this.editClickListener = null;	 
	}
	
	public boolean isEditMode() {
		return this.mEditMode;
	}
	/**
	 * @return 如果编辑列表的顺序发生了变化，返回true
	 */
	public boolean isOrderChanged() {
		return this.orderChanged;
	}
	
	/**
	 * 通知数据改变
	 * @return void
	 */
	@Override
	public void notifyDataSetChanged(){
		this.cancelEditing();
		super.notifyDataSetChanged();
	}
	
	public void setEditListener (BaseViewHolder holder) {
		// The holder rides on the edit button's tag. Call this after enableEdit, since both
		// listeners are read at this point.
		holder.btnEdit.setTag(holder);
		holder.btnEdit.setOnClickListener(this.editClickListener);
		holder.btnDelete.setOnClickListener(this.deleteClickListener);
	}
	
	/**
	 * 设置编辑模式
	 * @param editMode
	 */
	public void setEditMode(boolean editMode) {
		if (editMode) {
			// Only entering edit mode clears the reorder flag, so isOrderChanged can still be read
			// after leaving edit mode.
			this.orderChanged = false;
		}
		this.mEditMode = editMode;
		if (this.lastHolder != null)
			this.cancelEditing();
		this.notifyDataSetChanged();
	}
	
	/**
	 * 处理编辑状态和其它
	 * @param holder
	 * @param position
	 * @return void
	 */
	public void showEdit(BaseViewHolder holder, int position) {
		if (this.canEdit()) {
			if (holder.btnEdit != null) {
				holder.btnEdit.setVisibility(this.mEditMode ? View.VISIBLE : View.GONE);
				// The delete button's tag carries this row's IXData for the delete listener.
				// btnDelete must exist whenever btnEdit does.
				holder.btnDelete.setTag(this.getItemData(position));
			} 
			if (holder.ivDrag != null) {
				holder.ivDrag.setVisibility((this.mEditMode && this.dragTag != null) ? View.VISIBLE : View.GONE);
			}
		}
	}
}
