/*
 * Binds a list of Visitka entries to RecyclerView rows, each with a name, a second name, a main
 * icon and a secondary icon, plus a selection flag per row. onBindViewHolder shows a check mark
 * for flagged rows and otherwise lets setiv pick the icons by the entry's tipe, either from the
 * stored ikon through ConvertImage or from a contact photo cropped to a circle. All rows share one
 * click listener and carry their position as a tag. removeItem and restoreItem change objects and
 * usl together, then notify the view.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddEllAdapter extends RecyclerView.Adapter<AddEllAdapter.ViewHolder> {

    Context ctx;
    ArrayList<Visitka> objects;
    View.OnClickListener listener;

    int[] usl;

    /**
     * Stored from the constructor; nothing in this file reads it.
     */
    int korr_tipe;

    public AddEllAdapter(Context context, ArrayList<Visitka> products, View.OnClickListener listener, int korr_tipe) {
        this.korr_tipe = korr_tipe;
        ctx = context;
        objects = products;
        this.listener = listener;
        // usl holds one flag per item; removeItem and restoreItem keep it in step with objects.
        usl = new int[products.size()];
        // Contact photos are loaded only when both GET_ACCOUNTS and READ_CONTACTS are granted. The
        // check runs once here, so a permission granted later has no effect until a new adapter is
        // built.
        uslKont = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Count of selected rows; here it is only lowered, by removeItem when the removed row was
     * flagged.
     */
    int countVibor = 0;

    /**
     * Field initializers run before the constructor body, so this false is overwritten by the
     * permission check and does not reset it.
     */
    boolean uslKont = false;

    /**
     * Flips the flag between 0 and 1 without notifying the view, so the caller must request a
     * rebind to show the change.
     */
    public void setUsl(int poz){
        usl[poz] = (usl[poz] == 0) ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view2, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        ImageView iv;
        ImageView iv_ist;
        View mView;
        public TextView name2;
        LinearLayout ll_item;
        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            name = (TextView) mView.findViewById(R.id.naimenov);
            iv = (ImageView) mView.findViewById(R.id.image);
            ll_item = (LinearLayout) mView.findViewById(R.id.ll_item);
            name2 = (TextView) mView.findViewById(R.id.naimenov2);
            iv_ist = (ImageView) mView.findViewById(R.id.image_ist);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Visitka p = getVisitka(position);
        holder.name.setText(p.name_one);
        // name2 is filled only for tipe 1; other types clear what a recycled holder showed.
        holder.name2.setText(p.tipe == 1 ? p.name_two : "");
        if (usl[position] != 0) {
            holder.iv.setImageResource(R.drawable.ic_check_circle_orange_24dp);
        } else {
            setiv(holder, p);
        }
        // The shared listener reads this tag to learn which row was clicked.
        holder.mView.setTag(position);
        holder.mView.setOnClickListener(listener);
    }

    /**
     * For tipe 0, 2 and 3 the ikon fills the main icon and the secondary one is cleared; tipe 6
     * uses a fixed drawable. For any other tipe neither view is set here.
     */
    public void setiv(final ViewHolder holder, final Visitka p){
        switch (p.tipe) {
            case 0:
                holder.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                holder.iv_ist.setImageBitmap(null);
                break;
            case 1:
                // The string is used as a contact URI unless it equals "person".
                if (!p.activityName_or_ssilka.equals("person") && uslKont) {
//   BITMAP FOTO
                    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(),
                            Uri.parse(p.activityName_or_ssilka));
                    // With no photo stream the generic account icon is shown.
                    if (photoDataStream != null) {

                        //СДЕЛАЮ ИЗОБРАЖЕНИЕ ФОТО КРУГЛЫМ
                        Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
                        try { photoDataStream.close(); } catch (IOException e) { }
                        int width = photo.getWidth();                 //размеры pngkartinochki
                        int height = photo.getHeight();
                        //центр
                        int centerx = width / 2;                  //координаты центра kartinochki
                        RectF rect = new RectF(0, 0, width, height);
                        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(output);
                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setAntiAlias(true);
                        canvas.drawARGB(0, 0, 0, 0);
                        // The circle uses only the width: for a 96 by 96 photo it is centred at
                        // (48, 48) with radius 48 and fills the square.
                        canvas.drawCircle(centerx, centerx, centerx, paint);
                        // With SRC_IN, the photo's pixels are kept only where the circle was
                        // drawn, leaving the corners transparent.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(photo, 0, 0, paint);

                        holder.iv.setImageBitmap(output);
                    } else holder.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                } else {
                    holder.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                }
                // For contacts the ikon goes to the secondary icon, beside the photo.
                holder.iv_ist.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                break;
            case 2:
                holder.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                holder.iv_ist.setImageBitmap(null);
                break;
            case 3:
                holder.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                holder.iv_ist.setImageBitmap(null);
                break;
            case 6:
                holder.iv.setImageResource(R.drawable.ic_developer_mode_black_24dp);
                holder.iv_ist.setImageBitmap(null);
                break;
        }
    }

    /**
     * Scans ll_item's direct children from the end and detaches the first with id image_ist;
     * iv_ist still refers to that view afterwards.
     */
    public void remIvIst(final ViewHolder holder){
        for (int i = holder.ll_item.getChildCount() - 1; i >= 0; i--){
            if (holder.ll_item.getChildAt(i).getId() == R.id.image_ist){
                holder.ll_item.removeViewAt(i);
                break;
            }
        }
    }

    public void removeItem(int position) {
        // Removing from objects first makes objects.size() the new length that the copies below
        // rely on.
        objects.remove(position);
        if (usl[position] != 0) countVibor--;
        int[] n = new int[objects.size()];
        System.arraycopy(usl, 0, n, 0, position);
        // For usl [0,1,0,1] and position 1: countVibor drops by one, n has length 3, index 0 is
        // copied, then two flags from index 2 give [0,0,1].
        System.arraycopy(usl, position + 1, n, position, n.length - position);
        usl = n;
        notifyItemRemoved(position);
        // the rows after it are bound again, so their tags hold their new positions
        notifyItemRangeChanged(position, objects.size() - position);
    }

    /**
     * position may equal the current size, which appends the item; the second copy then has length
     * 0.
     */
    public void restoreItem(Visitka item, int position) {
        objects.add(position, item);
        int[] n = new int[objects.size()];
        System.arraycopy(usl, 0, n, 0, position);
        // The new slot keeps 0, so a restored item is unselected: usl [0,1] with position 1
        // becomes [0,0,1].
        System.arraycopy(usl, position, n, position + 1, n.length - position - 1);
        usl = n;
        notifyItemInserted(position);
        notifyItemRangeChanged(position, objects.size() - position);
    }

    Visitka getVisitka(int position) {
        return objects.get(position);
    }

    @Override
    public int getItemCount() {
        // Uses objects, whose length removeItem and restoreItem keep equal to usl's.
        return objects .size();
    }

}
