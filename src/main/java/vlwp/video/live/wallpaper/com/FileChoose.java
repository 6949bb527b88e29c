/*
 * Lets the user browse external storage and pick a GIF file, passing the choice back through
 * static fields instead of an activity result. onCreate clears the previous pick and builds the
 * list. updateFileList scans a directory into ListData rows, sortList orders them, and
 * GroupAdapter draws them. Tapping a directory rebuilds the list for that path. Tapping a readable
 * GIF stores its full path and finishes, where getFilePath can read it and setDefaultPath can
 * clear it.
 */
package vlwp.video.live.wallpaper.com;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class FileChoose extends Activity {
	private ArrayList<ListData> arrayList ;
	private GroupAdapter adapter ;
	private String rootPath;
	private ListView fileList ;
	private TextView dirText ;   
	/**
	 * Current directory, ending in "/" once updateFileList sets it, since entry names are appended
	 * to it directly; being static it keeps the last directory across launches.
	 */
	public static String nPath ;
	public static String strFilePath;
	public static final String STR_PARENT = "...";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.file_chooser);
		// Clearing the pick first means backing out without choosing leaves getFilePath returning
		// null.
		strFilePath = null;
		rootPath = Environment.getExternalStorageDirectory().getPath();
		makeFileList();
	}

	public void makeFileList(){
		fileList = findViewById(R.id.listView1);
		dirText=findViewById(R.id.dirText);

		updateFileList(nPath);
		fileList.setOnItemClickListener(new OnItemClickListener() {   
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListData data = arrayList.get(position);

				if(data.gettype() == 0){
					File tmp = null;
					if(data.getname().equals(STR_PARENT)){
						if( nPath.equals("/")) return;
						File curDir = new File(nPath);
						tmp = new File(curDir.getParent());
					}else{
						tmp = new File(nPath + data.getname() + "/");
					}
					// Unreadable directories are ignored and the list stays as it is.
					// getAbsolutePath drops the trailing slash, so it is added back: /sdcard/DCIM/
					// plus Camera becomes /sdcard/DCIM/Camera/.
					if( tmp.isDirectory() && tmp.canRead() ){
						nPath = tmp.getAbsolutePath();
						if( !nPath.endsWith("/")){
							nPath += "/";
						}
						updateFileList(nPath);
					}
				}else if(data.gettype() == 1){
					File fTmp = new File(nPath + data.getname());
					if(fTmp.isFile() && fTmp.canRead()){
						strFilePath = fTmp.toString();
						finish();
						return;
					}
					return;
				}
			}             
		});
	}
	public static String getFilePath(){
		return strFilePath;
	}
	public static void setDefaultPath(){
		strFilePath = null;
	}
	public void updateFileList(String sPath){
		File file;
		ArrayList<ListData> tempList = null;
		long nSize = 0;
		if (sPath == null) sPath = rootPath + "/";
		dirText.setText(sPath);
		nPath = sPath;
		file = new File(sPath);
		tempList = new ArrayList<ListData>();
		int type = -1;

		// The parent entry appears everywhere except at the storage root itself, so browsing
		// cannot go above the root through the list.
		if(sPath.contains("/") && !sPath.equals(rootPath+"/")){
			tempList.add( new ListData(0, STR_PARENT, 0));                
		}

		if( file.listFiles() != null && file.listFiles().length > 0 ){
			for(File tmpFile : file.listFiles()){
				String nName = tmpFile.getName();
				// Visible directories become type 0 and names ending in .gif or .GIF become type
				// 1. Everything else, hidden directories included, is type -1 and left out.
				if (tmpFile.isDirectory() && !tmpFile.isHidden()){
					type = 0;
				} else if( tmpFile.getName().endsWith(".gif") || tmpFile.getName().endsWith(".GIF")){
					type = 1;
				} else {
					type = -1;
				}
				// Sizes matter only for files; directory rows never display one.
				if(type != 0)  nSize = tmpFile.length();
				if (type >= 0) {
					ListData temp = new ListData(type,nName,nSize);
					tempList.add(temp);
				}
			}
		}
		arrayList = sortList(tempList);
		adapter = new GroupAdapter (this, R.layout.listview, arrayList) ;
		fileList.setAdapter(adapter);
	}

	/**
	 * Puts directories first, then files, each group ordered by case-insensitive name with an
	 * in-place exchange sort. Comparisons involving the parent entry are skipped, and since that
	 * entry was added first it stays on top. A one-entry list is returned unchanged.
	 */
	public ArrayList<ListData> sortList(ArrayList<ListData> tempList){
		int nSize = tempList.size();
		ArrayList<ListData> tempList2 = null ;
		if(nSize != 1){
			tempList2 = new ArrayList<ListData>();
			ArrayList<ListData> sList = new ArrayList<ListData>();
			ArrayList<ListData> fList = new ArrayList<ListData>();

			for( int i = 0; i < nSize ; i++ ){
				if( tempList.get(i).type == 0 ){
					sList.add(tempList.get(i));
				}else{
					fList.add(tempList.get(i));
				}
			}
			for ( int i = 0; i < sList.size()-1; i++) {
				for( int j=i+1; j < sList.size(); j++){
					if( sList.get(i).name.equals(STR_PARENT)||sList.get(j).name.equals(STR_PARENT)) continue;
					if( sList.get(i).name.toUpperCase().compareTo(sList.get(j).name.toUpperCase()) > 0){
						ListData temp = sList.get(i);
						sList.set(i,sList.get(j));
						sList.set(j,temp);
					}
				}
			}
			for ( int i = 0; i < fList.size()-1; i++) {
				for( int j=i+1; j < fList.size(); j++){
					if( fList.get(i).name.toUpperCase().compareTo(fList.get(j).name.toUpperCase()) > 0){
						ListData temp = fList.get(i);
						fList.set(i,fList.get(j));
						fList.set(j,temp);
					}
				}
			}

			for( int i = 0 ; i< sList.size() ; i++){
				tempList2.add(sList.get(i));
			}
			for( int i=0 ; i < fList.size() ; i ++){
				tempList2.add(fList.get(i));
			}

			tempList = tempList2;
		}
		return tempList;
	}

	private class GroupAdapter extends ArrayAdapter<Object>{
		private ArrayList<ListData> item;
		private ListData temp ;
		public GroupAdapter(Context ctx, int resourceID, ArrayList item){
			super(ctx, resourceID, item);
			this.item = item ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.listview, null);
			}
			temp = item.get(position);
			if (temp != null) {
				ImageView image1 = v.findViewById(R.id.imageView1);
				TextView text1 = v.findViewById(R.id.filename_textView) ; 
				TextView tSize = v.findViewById(R.id.filesize_textView);
				int groupType = temp.gettype();
				switch (groupType) {
				case 0: image1.setImageResource(R.drawable.ic_folder);
				break;
				case 1: image1.setImageResource(R.drawable.ic_sff);
				break;
				}
				text1.setText(temp.getname());
				if( temp.gettype() == 0)	tSize.setText("");
				else	tSize.setText(byteTranslater(temp.getsize()));
			}

			return v;
		}
	}

	/**
	 * Formats a byte count. From 1,048,576,000 bytes it shows whole GB, so 2,097,152,000 gives
	 * 2GB. Above 1,048,576 it shows MB cut to two decimals with an all-zero fraction dropped:
	 * 1,572,864 gives 1.50MB and 2,097,152 gives 2MB. Above 1024 it shows whole KB; up to 1024,
	 * zero included, gives 1KB.
	 */
	public static String byteTranslater(long size){
		NumberFormat nf = NumberFormat.getIntegerInstance();
		DecimalFormat df = new DecimalFormat("#,##0.00");
		String returnSize = null;
		double doubleSize = 0.0;
		int intSize = 0;
		if( size >= (1024*1024*1000)){
			intSize = (int)(size/(1024*1024*1000));
			returnSize = nf.format(intSize) + "GB";
		}else if(size > (1024*1024)){
			// Scaling by 100, casting to int and dividing by 100.0 truncates rather than rounds,
			// so 1.999 becomes 1.99.
			doubleSize = (int)((double)size/(1024*1024)*100)/100.0;
			returnSize = df.format(doubleSize);
			if(returnSize.lastIndexOf(".")!= -1 ){
				if( "00".equals( returnSize.substring(returnSize.length() - 2, returnSize.length())) ){
					returnSize = returnSize.substring(0,returnSize.lastIndexOf("."));
				}
			}
			returnSize= returnSize + "MB";
		}
		else if( size > 1024){
			intSize = (int)(size/1024);
			returnSize = nf.format(intSize) + "KB";
		}else  returnSize = "1KB";
		return returnSize;
	}
}
