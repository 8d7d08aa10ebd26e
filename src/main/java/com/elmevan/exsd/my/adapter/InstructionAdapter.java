/*
 * List adapter that shows instruction articles as rows with a shortened title, an arrow icon and
 * alternating backgrounds. Each row is built from item_list_instructiont, and its views are cached
 * in a ViewHolder stored as the row's tag, so recycled rows skip the lookups.
 */
package com.elmevan.exsd.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevan.exsd.R;
import com.elmevan.exsd.my.vo.InstructionListVo;

import java.util.ArrayList;

public class InstructionAdapter extends BaseAdapter {
    private Context context;
    /**
     * May be null; getCount then reports 0, so getView is never asked for a row.
     */
    private ArrayList<InstructionListVo> instructions;

    public InstructionAdapter(Context context, ArrayList<InstructionListVo> list) {
        this.context = context;
        this.instructions = list;
    }

    /**
     * Returns null when no list was given; otherwise the list's get applies, so an out-of-range
     * position throws.
     */
    public InstructionListVo getInstruction(int position) {
        return instructions != null ? instructions.get(position) : null;
    }

    @Override
    public int getCount() {
        return instructions == null ? 0 : instructions.size();
    }

    @Override
    public Object getItem(int position) {
        return getInstruction(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_list_instructiont, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        InstructionListVo vo = instructions.get(position);

        // Even positions get the alternate background colour, odd ones the layout's white.
        if (position%2 == 0) {
            holder.container.setBackgroundResource(R.color.color_f9f9fc);
        } else {
            holder.container.setBackgroundResource(R.color.color_ffffff);
        }
        // Titles over 15 characters keep the first 15 and add five dots, so a 20-character title
        // becomes its first 15 characters plus "....."; titles of up to 15 characters are shown
        // whole.
        if(vo.getArticleTitle().length()>15){
            holder.titleView.setText(vo.getArticleTitle().substring(0,15)+".....");
        }else{
            holder.titleView.setText(vo.getArticleTitle());
        }

        // Set on every bind so each row shows the right-arrow icon.
        holder.arrowView.setImageResource(R.mipmap.common_icon_arrow_right);
        return convertView;
    }

    public static class ViewHolder {
        private RelativeLayout container;
        private ImageView arrowView;
        private TextView titleView;

        public ViewHolder(View parent) {
            container = parent.findViewById(R.id.rly_instruction_item);
            arrowView = parent.findViewById(R.id.iv_arrow);
            titleView = parent.findViewById(R.id.tv_instruction_content);
        }
    }
}
