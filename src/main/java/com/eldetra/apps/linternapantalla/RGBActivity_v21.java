package com.eldetra.apps.linternapantalla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class RGBActivity_v21 extends Activity
{
	private ImageView ivVPrevia;
	private SeekBar sbR, sbG, sbB;
	private EditText etValorR, etValorG, etValorB, etValorHex;
	private boolean hexFocus = true, seek_R = false, seek_G = false,
									seek_B = false, get_color = true;
	private String valorHex = "";
	private Intent propositoIntent;
	private String[] colorFavorito = {"333333", "333333", "333333", "333333", "333333"};
	private String colorFavoritosMZRL = "333333,333333,333333,333333,333333";
	private ImageView[] ivColorFav = new ImageView[5];
	private int count = 0;
	int valorR = 255, valorG = 255, valorB = 255;
	
	// Fill current RGB color with a hexadecimal string
  private void setColorFromHex(String colorHex)
  {
  	if(colorHex.equals("") && colorHex == null) return;
  	if (colorHex.length() == 6)
  	{
  		int r = 0, g = 0, b = 0;
  		// Each channel takes two hex characters: "ff8000" gives 255, 128 and 0.
  		r = Integer.parseInt(""+colorHex.charAt(0)+colorHex.charAt(1), 16);
  		g = Integer.parseInt(""+colorHex.charAt(2)+colorHex.charAt(3), 16);
  		b = Integer.parseInt(""+colorHex.charAt(4)+colorHex.charAt(5), 16);
  		valorR = r; valorG = g; valorB = b;
  		// setProgress fires the seekbar listeners, which repaint the preview and gradients and may
  		// refresh the number boxes.
  		sbR.setProgress(r);
  		sbG.setProgress(g);
  		sbB.setProgress(b);
  	}
  }// End setColorFromHex

  private String currentColorHex;
  TextWatcher observeHexColor = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			currentColorHex = s.toString();
			int cantidadZeros = 6 - s.length();
			boolean caracterValido;
			StringBuilder sb = new StringBuilder(currentColorHex);
			char[] aux = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

			// Any character outside lowercase 0-9 and a-f is replaced with '0' in the field
			// itself, so uppercase digits also become '0'. For example "fG" becomes "f0".
			for (int a = 0; a < currentColorHex.length(); a++)
			{
				caracterValido = false;
				for (int i = 0; i < aux.length; i++)
				{
					if(currentColorHex.charAt(a) == aux[i])
					{
						caracterValido = true;
						break;
					}
				}
				if(!caracterValido)
				{
					sb.setCharAt(a, '0');
					currentColorHex = sb.toString();
					// The watcher is detached while it rewrites the field, so its own replacement
					// does not re-enter afterTextChanged. It is made in place, so the cursor stays
					// where the user is typing.
					etValorHex.removeTextChangedListener(this);
					s.replace(a, a + 1, "0");
					etValorHex.addTextChangedListener(this);
				}
			}
			// Short input is padded on the right to six digits: "f8" becomes "f80000", which gives
			// r=248, g=0, b=0. Input longer than six skips this loop, and setColorFromHex ignores
			// it.
			if(cantidadZeros != 0)
			{
				for (int a = 0; a < cantidadZeros; a++)
					currentColorHex += "0";
			}
			setColorFromHex(currentColorHex);
		}//Fin afterTextChanged
	};

	/* TextWatchers que capturan los cambios en los editText y establecen
	 * los valores en los cards de los SeekBars correspondientes. */
	TextWatcher observeRed = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() != 0)
			{
				valorR = Integer.parseInt(s.toString());
				if(valorR > 255)
				valorR = 255;
			}
			else
			valorR = 0;
			// Values above 255 are clamped and an empty box counts as 0. setProgress then triggers
			// the red seekbar listener.
			sbR.setProgress(valorR);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	TextWatcher observeGreen = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() != 0)
			{
				valorG = Integer.parseInt(s.toString());
				if (valorG > 255)
				valorG = 255;
			}
			else
				valorG = 0;

			sbG.setProgress(valorG);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	TextWatcher observeBlue = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() != 0)
			{
				valorB = Integer.parseInt(s.toString());
				if (valorB > 255)
				valorB = 255;
			}
			else
				valorB = 0;
			sbB.setProgress(valorB);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};

	// Método que setea el gradiente en las barras seebar
  private void setGC(char canal, int c1, int c2)
	{
		GradientDrawable gd;
		// Seteo el gradiente
		int[] colores = {c1, c2};
		// The track runs left to right from the channel at 0 to the channel at 255, with the other
		// two channels held fixed.
		gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colores);
		gd.setCornerRadius(50);
		switch(canal)
		{
			case 'r': // Agrego el gradiente al seekbar del canal Red
				sbR.setProgressDrawable(gd); break;
			case 'g': // Agrego el gradiente al seekbar del canal Green
				sbG.setProgressDrawable(gd); break;
			case 'b': // Agrego el gradiente al seekbar del canal Blue
				sbB.setProgressDrawable(gd); break;
		}
	}// Fin setGC
  
  // Metodo que se encarga de actualizar la lista de colores favoritos y
  // escribir la linea de datos en las preferencias compartidas
  private void saveFavorite()
  {
  	boolean existe = false;
  	String strNuevoColor = currentColorHex;
  	// A color already in the list leaves the list and preferences unchanged.
  	for (int i = 0; i < colorFavorito.length; i++)
			if(colorFavorito[i].equals(strNuevoColor))
			{
				existe = true;
				break;
			}
    if(!existe)
		{
  		colorFavoritosMZRL = "";
  		// The loop runs back to front so each slot copies its predecessor before that slot is
  		// overwritten. The oldest entry, at index 4, is dropped. New "ff0000" over a,b,c,d,e gives
  		// "ff0000,a,b,c,d".
  		for (int i = colorFavorito.length-1; i >= 0; i--)
			{
				if(i == 0)
				{
					colorFavorito[i] = strNuevoColor;
					colorFavoritosMZRL = colorFavorito[i] + "," + colorFavoritosMZRL;
				}
				else
				{
					colorFavorito[i] = colorFavorito[i-1];
					if(i == colorFavorito.length-1)
						colorFavoritosMZRL = colorFavorito[i];
					else
						colorFavoritosMZRL = colorFavorito[i] + "," + colorFavoritosMZRL;
				}
			}

  		SharedPreferences.Editor sharedPref;
  		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
  		sharedPref = preferences.edit();
  		sharedPref.putString("colorsConcat", colorFavoritosMZRL);
  		// count is the number of filled slots and never goes past 5.
  		if(count < 5)
  		{
  			count++;
  			sharedPref.putInt("cFavUsed", count);
  		}
  		// commit writes synchronously, before ok() calls finish.
  		sharedPref.commit();
		}
  }
  
  // Metodo utilizado para desabilitar las ImageView de los colores
  // favoritos vacios, es decir que no tienen un valor de color asignado
 private void enFavColors()
 {
	 for (int i = 0; i < ivColorFav.length; i++)
	 {
		 // Slots at index count and above are disabled. With count 2, the third to fifth views
		 // cannot be tapped.
		 if(i >= count)
			 ivColorFav[i].setEnabled(false);
	 }
 }
  
  private void updateHexText()
	{
		// Each channel gets two digits with a leading zero: 10 becomes "0a" and 255 becomes "ff".
		// Red 10, green 255, blue 0 gives "0aff00".
		if (valorR >= 0 && valorR <= 15)
			valorHex = "0"+Integer.toHexString(valorR);
		else
			valorHex = Integer.toHexString(valorR);
	
		if(valorG >= 0 && valorG <= 15)
			valorHex += "0"+Integer.toHexString(valorG);
		else
			valorHex += Integer.toHexString(valorG);
	
		if(valorB >= 0 && valorB <= 15)
			valorHex += "0"+Integer.toHexString(valorB);
		else
			valorHex += Integer.toHexString(valorB);
	
		etValorHex.setText(valorHex);
		// saveFavorite stores currentColorHex, not the box text.
		currentColorHex = valorHex;
	}
	
  // METODOS onClick --------------------------------------

	public void cancelar(View view)
	{
		setResult(RESULT_CANCELED, null);
		finish();
	}//Fin cancelar

	public void ok(View view)
	{
		valorHex = etValorHex.getText().toString();
		Intent i = new Intent();
		i.putExtra("valorR", valorR);
		i.putExtra("valorG", valorG);
		i.putExtra("valorB", valorB);
		setResult(RESULT_OK, i);
		// The result is set before saving and finishing. It carries only the three integer
		// channels.
		saveFavorite();
		finish();
	}//Fin ok

	// EVENTOS DE LA ACTIVIDAD ----------------------------
	
	/* getIntent() obtiene los extras de los colores RGB del Intent original y los
	 * establece como predeterminados hasta que se realice un cambio */
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rgb_v21);
	
		ivVPrevia = findViewById(R.id.ivVistaPreviaColor);
		sbR = findViewById(R.id.sbValorR);
		sbG = findViewById(R.id.sbValorG);
		sbB = findViewById(R.id.sbValorB);
		etValorR = findViewById(R.id.etValor_R);
		etValorG = findViewById(R.id.etValor_G);
		etValorB = findViewById(R.id.etValor_B);
		etValorHex = findViewById(R.id.etValor_hex);
		
		for (int i = 0; i < ivColorFav.length; i++)
		{
			// The favorite views are found by resource name, ivColorFav1 through ivColorFav5.
			int resID = getResources().getIdentifier("ivColorFav"+(i+1), "id", getPackageName());
			ivColorFav[i] = findViewById(resID);
		}
		
		/* Obtengo los valores RGB establecidos
		 * designo los valores y los pongo como predeterminados el los RGB SeekBar */
		propositoIntent = getIntent();
		// When the caller passes no color, the start color is white.
		valorR = propositoIntent.getIntExtra("valorR", 255);
		valorG = propositoIntent.getIntExtra("valorG", 255);
		valorB = propositoIntent.getIntExtra("valorB", 255);
		
		// SEEK BAR RED ----------------------------------------------------
		
		/* Eventos que establecen el valor del color cuando el card cambia de
		 * posición o la vista pierde el foco desde el EditText */
		sbR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The watcher is re-attached after the drag. With seek_R true, later progress
				// changes no longer rewrite the box being typed in.
				etValorR.addTextChangedListener(observeRed);
				seek_R = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Gaining focus sets seek_R to true through the focus listener, and it is set back
				// to false right after. This lets dragging write into the box. The watcher is
				// removed so that text is not parsed back into the bar.
				etValorR.requestFocus();
				etValorR.removeTextChangedListener(observeRed);
				seek_R = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valorR = progress;
				if (!seek_R)
				{
					etValorR.setText(""+progress);
					etValorR.setSelection(etValorR.length());
				}
				ivVPrevia.setBackgroundColor(Color.rgb(valorR, valorG, valorB));
				// The hex text is rebuilt only while the hex box lacks focus, so it does not
				// overwrite what is being typed there.
				if(!hexFocus)
					updateHexText();
				// get_color stays true until onResume has drawn all three gradients. The
				// setProgress calls during resume therefore skip the extra redraws.
				if(!get_color)
				{
					// Moving red changes how the green and blue tracks look. Its own gradient
					// stays as it is.
					setGC('g', Color.rgb(valorR, 0, valorB), Color.rgb(valorR, 255, valorB));
					setGC('b', Color.rgb(valorR, valorG, 0), Color.rgb(valorR, valorG, 255));
				}
			}
		});
		
		// SEEK BAR GREEN ----------------------------------------------------
		
		/* Eventos que establecen el valor del color cuando el card cambia de
		 * posición o la vista pierde el foco desde el EditText */
		sbG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				etValorG.addTextChangedListener(observeGreen);
				seek_G = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				etValorG.requestFocus();
				etValorG.removeTextChangedListener(observeGreen);
				seek_G = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valorG = progress;
				if (!seek_G)
				{
					etValorG.setText(""+progress);
					etValorG.setSelection(etValorG.length());
				}
				ivVPrevia.setBackgroundColor(Color.rgb(valorR, valorG, valorB));
				if(!hexFocus)
				updateHexText();
				if(!get_color)
				{
					setGC('r', Color.rgb(0, valorG, valorB), Color.rgb(255, valorG, valorB));
					setGC('b', Color.rgb(valorR, valorG, 0), Color.rgb(valorR, valorG, 255));
				}
			}
		});
	
	// SEEK BAR BLUE ----------------------------------------------------
		
		/* Eventos que establecen el valor del color cuando el card cambia de
		 * posición o la vista pierde el foco desde el EditText */
		sbB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				etValorB.addTextChangedListener(observeBlue);
				seek_B = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				etValorB.requestFocus();
				etValorB.removeTextChangedListener(observeBlue);
				seek_B = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valorB = progress;
				if (!seek_B)
				{
					etValorB.setText(""+progress);
					etValorB.setSelection(etValorB.length());
				}
				ivVPrevia.setBackgroundColor(Color.rgb(valorR, valorG, valorB));
				if(!hexFocus)
				updateHexText();
				if(!get_color)
				{
					setGC('r', Color.rgb(0, valorG, valorB), Color.rgb(255, valorG, valorB));
					setGC('g', Color.rgb(valorR, 0, valorB), Color.rgb(valorR, 255, valorB));
				}
			}
		});
		
	// EDIT TEXT RED --------------------------------------------------
	
		etValorR.addTextChangedListener(observeRed);
		
		/* Listener que hacen que el foco pase del primer caja de texto a la
		 * siguiente al presionar enter desde el teclado */
		etValorR.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On losing focus, the box shows the clamped value, so typing "300" leaves "255".
				if(hasFocus == false)
				{
					etValorR.setText(""+valorR);
					seek_R = false;
				}
				else
					seek_R = true;
			}
		});
		etValorR.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_NEXT)
				{
					// All of the next box is selected so typing replaces it. Returning false keeps
					// the default focus move.
					etValorG.setSelection(0, etValorG.getText().length());
				}
				return false;
			}
		});
		
	// EDIT TEXT GREEN ------------------------------------------------
	
		etValorG.addTextChangedListener(observeGreen);
		
		/* Listener que hacen que el foco pase del primer caja de texto a la
		 * siguiente al presionar enter desde el teclado */
		etValorG.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus == false)
				{
					etValorG.setText(""+valorG);
					seek_G = false;
				}
				else
					seek_G = true;
			}
		});
		etValorG.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_NEXT)
					etValorB.setSelection(0, etValorB.getText().length());
	
				return false;
			}
		});
	
	// EDIT TEXT BLUE --------------------------------------------------
	
		etValorB.addTextChangedListener(observeBlue);
		
		/* Listener que cierra el teclado  de la ventana, cuando este ya tiene
		 * el foco en el ultimo edit text y se presiona enter */
		etValorB.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus == false)
				{
					etValorB.setText(""+valorB);
					seek_B = false;
				}
				else
					seek_B = true;
			}
		});
		etValorB.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_NEXT)
				{
					InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
					// The last box hides the keyboard instead of moving on.
					imm.hideSoftInputFromWindow(etValorB.getWindowToken(), 0);
				}
				return false;
			}
		});
		
	// HEX EDIT TEXT ------------------------------------------------------
	
	etValorHex.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Outside the hex box the watcher is detached and the last normalized six-digit value
			// is restored.
			if(hasFocus == false)
			{
				hexFocus = false;
			  etValorHex.removeTextChangedListener(observeHexColor);
			  etValorHex.setText(currentColorHex);
			}
			else
			{
				hexFocus = true;
				etValorHex.addTextChangedListener(observeHexColor);
			}
		}
	});
	
} // Fin onCreate

	@Override
	protected void onPause()
	{
		super.onPause();
	}
 
	/* onResume() aplica los valores actuales a las barras, los cuadros de texto,
	 * los gradientes y los colores favoritos. */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		sbR.setProgress(valorR);
		sbG.setProgress(valorG);
		sbB.setProgress(valorB);
		
		etValorR.setText(""+valorR);
		etValorG.setText(""+valorG);
		etValorB.setText(""+valorB);
		// hexFocus is false here so updateHexText and the progress callbacks keep the hex box
		// current.
		hexFocus = false;
		updateHexText();
		
		// Seteo el gradiente RED
		setGC('r', Color.rgb(0, valorG, valorB), Color.rgb(255, valorG, valorB));
		// Seteo el gradiente GREEN
		setGC('g', Color.rgb(valorR, 0, valorB), Color.rgb(valorR, 255, valorB));
		// Seteo el gradiente BLUE
		setGC('b', Color.rgb(valorR, valorG, 0), Color.rgb(valorR, valorG, 255));
		// From here on, each bar change also redraws the other two gradients.
		get_color = false;
		
		// Obtengo los colores favoritos de las preferencias compartidas
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is five "333333" entries joined by commas. Each entry needs exactly six hex
		// digits for Color.parseColor after the "#".
		String strHexColor = preferences.getString("colorsConcat", colorFavoritosMZRL);
		colorFavorito = strHexColor.split(",");

		for (int i = 0; i < colorFavorito.length; i++)
			ivColorFav[i].setBackgroundColor(Color.parseColor("#"+colorFavorito[i]));

		// Verifico la cantidad de colores favoritos que se han utilizado desde las preferencias.
		count = preferences.getInt("cFavUsed", count);

		/* El método enFavColors() deshabilita los colores favoritos que no se
		 * han utilizado. */
		if(count < 5)
			enFavColors();
	}

	/* Método que invoca a las vistas de los colores favoritos, de acuerdo al
	 * id, recupero y establesco su valor hexadecimal en el cuadro de texto. */
	public void usarColorFavorito(View view) {
		// Requesting focus first makes the focus listener attach the hex watcher. The setText
		// below is then parsed into the bars.
		etValorHex.requestFocus();
		switch(view.getId())
		{
			case R.id.ivColorFav1:
				etValorHex.setText(colorFavorito[0]);
				break;
			case R.id.ivColorFav2:
				etValorHex.setText(colorFavorito[1]);
				break;
			case R.id.ivColorFav3:
				etValorHex.setText(colorFavorito[2]);
				break;
			case R.id.ivColorFav4:
				etValorHex.setText(colorFavorito[3]);
				break;
			case R.id.ivColorFav5:
				etValorHex.setText(colorFavorito[4]);
				break;
		}
	}
}// Fin RGBActivity_v21
