/*
 * Binds a list of Visitka entries to RecyclerView rows, each with a label, an optional second
 * line, a main icon and, for tipe 4, a second icon. The entry's tipe decides how the row is
 * filled: from ikon, from a circular contact photo made by getIcon, or from a fixed drawable.
 * Contact photos are read only if both account and contact permissions were granted when the
 * adapter was built. Every row carries its position as its tag and shares one click listener.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StartAdapter extends RecyclerView.Adapter<StartAdapter.ViewHolder> {

    ArrayList<Visitka> objects;
    Context ctx;
    LayoutInflater lInflater;
    View.OnClickListener listener;
    /**
     * Set once in the constructor, so a permission granted later is not seen by this adapter
     * instance.
     */
    boolean uslKont=false;

    StartAdapter(Context context, ArrayList<Visitka> visitki, View.OnClickListener listenera) {
        ctx = context;
        objects = visitki;
        listener =listenera;

        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
           &&(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
        {
            uslKont=true;
        }
    }

    @Override
    public int getItemCount() { return objects.size(); }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout params of item_view2 apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view2, parent, false);
        return new ViewHolder(itemView);
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView name2;
        ImageView iv;
        ImageView iv_ist;
        View mView;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            name = (TextView) v.findViewById(R.id.naimenov);
            name2 = (TextView) mView.findViewById(R.id.naimenov2);
            iv = (ImageView) mView.findViewById(R.id.image);
            iv_ist = (ImageView) mView.findViewById(R.id.image_ist);
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder m, int position) {
        Visitka p = getVisitka(position);
        m.name.setText(p.name_one);
        // only type 4 shows a second icon; a recycled holder must not keep one
        m.iv_ist.setImageBitmap(null);


        // Cases 0, 2 and 3 fill the row the same way, and clear the second line so a recycled row
        // shows no old text.
        switch (p.tipe) {
            case 0: {
                m.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                m.name2.setText("");
                break;
            }
            case 1: {
                m.name2.setText(p.name_two);

                // activityName_or_ssilka is parsed as a contact URI unless it equals "person";
                // without the permissions the default account icon is used.
                if ((!p.activityName_or_ssilka.equals("person") && (uslKont)))
                {
                    Uri uri = Uri.parse(p.activityName_or_ssilka);
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);
                    // openContactPhotoInputStream returns null when the contact has no photo, so
                    // the default icon is shown.
                    if (input == null) {
                        m.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                    } else {
                        m.iv.setImageBitmap(getIcon(input));
                    }
                } else {
                    m.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                }
                break;
            }
            case 2: {
                m.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                m.name2.setText("");
                break;
            }
            case 3: {
                m.name2.setText("");
                m.iv.setImageBitmap(ConvertImage.fromBase64(p.ikon));
                break;
            }
            case 4:{
                        m.name2.setText(p.name_two);
                        m.iv_ist.setImageBitmap(ConvertImage.fromBase64(p.ikon));

                        // Here the contact URI comes from golos_one instead of
                        // activityName_or_ssilka, and ikon fills the second icon.
                        if ( (p.golos_one.equals("person") || (!uslKont))) {
                            m.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                        } else {
                                Uri uri = Uri.parse(p.golos_one);
                                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);
                                if (input == null) {
                                    m.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                                } else {
                                    m.iv.setImageBitmap(getIcon(input));
                                }
                        }
                break;
            }
            case 5:{
                // The second line is wrapped in double quotes, so a name_two of hi shows as "hi".
                m.name2.setText("\""+p.name_two+"\"");
                m.iv.setImageResource(R.drawable.ic_message_black_24dp);
                break;
            }
        }
        // The listener reads this tag to find the clicked entry. It is reset on each bind because
        // holders are reused for other positions.
        m.mView.setTag(position);
        m.mView.setOnClickListener(listener);

    }

    /**
     * Returns a new bitmap masked to a circle with transparent corners. The stream is closed here,
     * so callers must not use it afterwards.
     */
    public Bitmap getIcon(InputStream input) {
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        try { input.close(); } catch (IOException e) { }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // Centre and radius both come from the width: a 96x96 photo gives a circle at (48,48) with
        // radius 48, and a non-square image still gets a circle sized by its width.
        int circleSize = srcWidth / 2;
        RectF dst = new RectF(0, 0, srcWidth, srcHeight);
        Bitmap output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0); // (transparency), red, green, blue -- the first parameter 0 makes the matrix transparent outside of the circle
        canvas.drawCircle(circleSize, circleSize, circleSize, paint);
        // SRC_IN keeps photo pixels only where the circle was already drawn, so the circle must be
        // drawn before this mode is set and the photo drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }


        Visitka getVisitka(int position) {
        return objects.get(position);
    }

}
