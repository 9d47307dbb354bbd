/*
 * Shows a list of Visitka cards in a RecyclerView and sends every click on a card or its action
 * buttons to one shared short-click listener, with a long-click listener on the card's foreground.
 * korr_tipe picks the card layout in onCreateViewHolder and which action buttons get the listener
 * in onBindViewHolder. Each clickable view carries its row position as a tag, so the listener
 * tells rows apart by tag. usl holds one mark flag per row, kept parallel to objects by removeItem
 * and restoreItem. The READ_CONTACTS permission is checked once, in the constructor, and decides
 * whether contact photos are loaded.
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

public class VsAdapter extends RecyclerView.Adapter<VsAdapter.ViewHolder> {
    Context ctx;
    ArrayList<Visitka> objects;
    View.OnClickListener  listener; //shortClickObrabotchik
    View.OnLongClickListener longListener;
    /**
     * Bind mode read in onBindViewHolder: with 1, rows whose usl entry is nonzero show a check
     * icon instead of their own icon.
     */
    int tipeLv=0;
    /**
     * Parallel to objects, indexed by adapter position: nonzero means the row is marked.
     */
    int[] usl;
    /**
     * Read only at construction, so a permission granted later has no effect on this adapter.
     */
    boolean uslKont=false;
    /**
     * Lowered in removeItem when a marked row is removed.
     */
    int countVibor=0;
    /**
     * Expected in 0..5; any other value leaves the inflated view null in onCreateViewHolder.
     */
    int korr_tipe;

    public VsAdapter(Context context, ArrayList<Visitka> objects, View.OnClickListener  listener,
				 View.OnLongClickListener longListener, int korr_tipe) {
	this.korr_tipe=korr_tipe;
	this.ctx = context;
	this.objects = objects;
	this.listener=listener;
	this.longListener=longListener;
	// All zero at first; only removeItem and restoreItem change its length afterwards.
	this.usl=new int[objects.size()];

	int res= ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
	uslKont=(res == PackageManager.PERMISSION_GRANTED);

    }



    public void setUsl(int position) {
	// Flips between 0 and 1 without notifying, so the row shows the new state only when it is
	// bound again.
	usl[position]=usl[position]==0?1:0;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	// создаем ViewHolder
	View v = null;
	switch(korr_tipe){
	    case 0://Контекст
	    case 1://Поиск
		v=LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_view, parent, false);
		break;
	    case 2://Избранное
	    case 3://Пункты меню
	    case 4://Заинтересован
		v=LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_view_no_obn, parent, false);
		break;
	    case 5://НеИзбранное
		v=LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_view_noizbr, parent, false);
		break;
	}
	return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
	// биндим: получаем визитку по позиции и отображаем её данные
	Visitka item = getVisitka(position);
	holder.name.setText(item.name_one);

	// Words join with spaces; the third counts only when the second is non-empty, e.g. "a", "b",
	// "" gives "a b".
	String comand=item.golos_one;
	if (item.golos_two!=null && item.golos_two.length()>0) {
	    if (item.golos_three != null && item.golos_three.length()>0)
		comand=item.golos_one+" "+item.golos_two+" "+item.golos_three;
	    else
		comand=item.golos_one+" "+item.golos_two;
	}
	// flag is read 1-based into golos_deistv; flags 2 and 3 drop the spoken words, so flag 2 gives
	// " " plus the array's second entry.
	if (item.tipe==3){//Голосование
	    String text_flag[]=ctx.getResources().getStringArray(R.array.golos_deistv);
	    if (item.flag-1==1 || item.flag-1==2) comand="";
	    comand+=" "+text_flag[item.flag-1];
	}


	switch (tipeLv){
	    case 0:
		holder.golos.setText(comand);
		setiv(holder, item);
		break;
	    case 1:
		holder.golos.setText(comand);
		// A marked row shows the check icon in place of its item icon.
		boolean sost=usl[position]!=0; // элемент отмечен
		if(sost)
		    holder.iv.setImageResource(R.drawable.ic_check_circle_orange_24dp);
		else
		    setiv(holder, item);
		break;
	    case 2://только иконки
		boolean status=usl[position]!=0;
		break;
	}


	// Tags hold the position at bind time; removeItem and restoreItem rebind the rows after the
	// change so the tags stay current.
	holder.mView.setTag(position);
	// A reused view may keep an offset or fade set earlier; this puts the card back in place and
	// fully visible.
	holder.viewForeground.setTranslationX(0);
	holder.viewForeground.setAlpha(1);
	holder.viewForeground.setTag(position);
	holder.viewForeground.setOnLongClickListener(longListener);
	holder.viewForeground.setOnClickListener(listener);
	holder.llImage.setTag(position);
	holder.llImage.setOnClickListener(listener);
	holder.viewBackground.setTag(position);
	holder.viewBackground.setOnClickListener(listener);

	// Cases 2-4 wire only llIzbr, case 5 only llObnovit; cases 0 and 1 wire both.
	switch(korr_tipe){
	    case 0://Контекст
	    case 1://Поиск
		holder.llObnovit.setTag(position);
		holder.llObnovit.setOnClickListener(listener);
		holder.llIzbr.setTag(position);
		holder.llIzbr.setOnClickListener(listener);
		break;
	    case 2://Избранное
	    case 3://Пункты меню
	    case 4://Заинтересован
		holder.llIzbr.setTag(position);
		holder.llIzbr.setOnClickListener(listener);
		break;
	    case 5://НеИзбранное
		holder.llObnovit.setTag(position);
		holder.llObnovit.setOnClickListener(listener);
		break;
	}

	// The delete button is wired for every korr_tipe.
	holder.llUdalit.setTag(position);
	holder.llUdalit.setOnClickListener(listener);

    }


    /**
     * Picks the main icon by item.tipe; only tipe 1 fills iv_ist, the others clear it, and tipe
     * values outside 0-3 and 6 leave both images as they were.
     */
    public void setiv(ViewHolder holder, Visitka item){
	switch(item.tipe){
	    case 0://Прога
		holder.iv.setImageBitmap(ConvertImage.fromBase64(item.ikon));
		holder.iv_ist.setImageBitmap(null);
		break;
	    case 1://Активити


		// The placeholder is used for the link "person" or when contacts may not be read;
		// otherwise the link is parsed as a contact URI.
		if (item.activityName_or_ssilka.equals("person") || !uslKont)
		    holder.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
		else {
		    InputStream iStream=null;

		    iStream = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), Uri.parse(item.activityName_or_ssilka));

		    if (iStream!=null){
			Bitmap bitmap = BitmapFactory.decodeStream(iStream);
			try { iStream.close(); } catch (IOException e) { }

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// The circle is centred at (r, r) with diameter equal to the width, so a 96x96 photo
			// becomes a full circle of radius 48.
			int r = width/2;

			RectF rect = new RectF(0, 0, width, height);
			Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			paint.setAntiAlias(true);

			// обрезаем фото контакта по кругу
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawCircle(r, r, r, paint);

			// SRC_IN keeps photo pixels only where the circle was drawn; the rest stays
			// transparent from drawARGB.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, 0, 0, paint);

			holder.iv.setImageBitmap(output);
		    } else holder.iv.setImageResource(R.drawable.ic_account_circle_black_24dp);

	        }
	        // For contacts the stored ikon becomes the small secondary image.
	        holder.iv_ist.setImageBitmap(ConvertImage.fromBase64(item.ikon));

		break;
	    case 2://ссылка
		holder.iv.setImageBitmap(ConvertImage.fromBase64(item.ikon));
		holder.iv_ist.setImageBitmap(null);
		break;
	    case 3://голосование
		holder.iv.setImageBitmap(ConvertImage.fromBase64(item.ikon));
		holder.iv_ist.setImageBitmap(null);
		break;
	    case 6://Разработчик
		holder.iv.setImageResource(R.drawable.ic_developer_mode_black_24dp);
		holder.iv_ist.setImageBitmap(null);
		break;
	}
    }


    // usl follows objects, and the rows after position are bound again, so their tags hold
    // their new positions.
    public void removeItem(int position) {
	objects.remove(position);
	// The flag must be read before usl is replaced, e.g. removing position 1 from [1,0,1] gives
	// [1,1].
	if (usl[position]!=0) countVibor--;
	int[] n=new int[objects.size()];
	System.arraycopy(usl, 0, n, 0, position);
	// Copies the n.length-position entries that followed the removed one.
	System.arraycopy(usl, position+1, n, position, n.length-position);
	usl=n;
	notifyItemRemoved(position);
	notifyItemRangeChanged(position, objects.size()-position);
    }

    public void restoreItem(Visitka item, int position) {
	objects.add(position, item);
	int[] n=new int[objects.size()];
	System.arraycopy(usl, 0, n, 0, position);
	// Shifts entries from position onward by one and leaves a zero at position, e.g. [1,1]
	// restored at 1 gives [1,0,1].
	System.arraycopy(usl, position, n, position+1, n.length-position-1);
	usl=n;
	notifyItemInserted(position);
	notifyItemRangeChanged(position, objects.size()-position);
    }




    Visitka getVisitka(int position) {
	return objects.get(position);
    }

    @Override
    public int getItemCount() {
	return objects.size();
    }


    // наш класс ViewHolder, хранит все компоненты layout'а
    public static class ViewHolder extends RecyclerView.ViewHolder {
	public TextView name;
	public TextView golos;
	public LinearLayout viewForeground, viewBackground;
	LinearLayout llImage, llUdalit, llObnovit, llIzbr;
	ImageView iv, iv_ist; //картинка
	View mView;
	/**
	 * Never assigned, so it stays 0 and the constructor's switch always takes case 0, looking up
	 * both golos and iv_ist.
	 */
	int tipeLv;

	public ViewHolder(View view) {
	    super(view);
	    mView = view;
	    name = (TextView) mView.findViewById(R.id.naimenov);
	    iv = (ImageView) mView.findViewById(R.id.image);
	    viewBackground=(LinearLayout) mView.findViewById(R.id.view_background);
	    viewForeground=(LinearLayout) mView.findViewById(R.id.view_foreground);
	    llImage=(LinearLayout)mView.findViewById(R.id.ll_image);
	    llObnovit=(LinearLayout)mView.findViewById(R.id.obnovit);
	    llUdalit=(LinearLayout)mView.findViewById(R.id.delet);
	    llIzbr=(LinearLayout)mView.findViewById(R.id.izbr);


	    switch (tipeLv){
		case 0:
		    golos = (TextView) mView.findViewById(R.id.golosovay_metka);
		    iv_ist = (ImageView) mView.findViewById(R.id.image_ist);
		    break;
		case 1:
		    golos = (TextView) mView.findViewById(R.id.golosovay_metka);
		    break;
		case 2:
		    break;
	    }
	}
    }
}
