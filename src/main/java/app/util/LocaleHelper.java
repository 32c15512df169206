package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Classe para as definições e localização para o idioma do aplicativo (Locale).
 */
public class LocaleHelper {
    private static LocaleHelper instance = null;
    // Outros estados internos
    private boolean customLocale; // Personalizado, ignora o idioma do sistema
    private int localeIndex;      // Indice de localização
    private Locale currentLocale; // Locale atual
    private Locale systemLocale;  // Locale do sistema atual

    /**
     * Construtor padrão
     */
    public LocaleHelper() {
        this.customLocale = false;
        this.localeIndex = 0;
        this.systemLocale = Locale.SIMPLIFIED_CHINESE;
        this.currentLocale = Locale.SIMPLIFIED_CHINESE;
    }

    /**
     * Define o locale com base no índice informado.
     * @param index Índice do idioma
     */
    private void applyLocale(int index) {
        // Define o índice atual
        setLocaleIndex(index);
        // Define o locale a ser utilizado
        switch (index) {
            case 0 : setCurrentLocale(getSystemLocale()); break;
            case 1 : setCurrentLocale(Locale.ENGLISH); break;
            case 2 : setCurrentLocale(Locale.TRADITIONAL_CHINESE); break;
            case 3 : setCurrentLocale(Locale.JAPANESE); break;
            case 4 : setCurrentLocale(Locale.FRENCH); break;
            case 5 : setCurrentLocale(Locale.ITALIAN); break;
            case 6 : setCurrentLocale(Locale.GERMANY); break;
            case 7 : setCurrentLocale(new Locale("es")); break;
            case 8 : setCurrentLocale(new Locale("pt")); break;
            case 9 : setCurrentLocale(new Locale("ar")); break;
            case 10: setCurrentLocale(new Locale("ru")); break;
            case 11: setCurrentLocale(new Locale("pl")); break;
            case 12: setCurrentLocale(new Locale("el")); break;
            case 13: setCurrentLocale(new Locale("tr")); break;
            default : setCurrentLocale(Locale.SIMPLIFIED_CHINESE);
        }
    }

    /**
     * Obtém uma única instância da classe.
     * @return LocaleHelper
     */
    public static LocaleHelper getInstance() {
        if (LocaleHelper.instance == null) {
            LocaleHelper.instance = new LocaleHelper();
        }
        return LocaleHelper.instance;
    }

    /**
     * Verifica se o país do SIM é a China (ou se não há país do SIM).
     * @param ctx Contexto para obter os serviços
     * @return Verdadeiro se o país do SIM estiver vazio ou contiver "CN"
     */
    public static boolean isSimInChina(Context ctx) {
        boolean simInChina;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = tm.getSimCountryIso();

        if (TextUtils.isEmpty(simCountryIso) || simCountryIso.equals("")) {
            simInChina = true;
        } else {
            if (simCountryIso.toUpperCase(Locale.US).contains("CN")) {
                simInChina = true;
            } else {
                simInChina = false;
            }
        }

        return simInChina;
    }

    /**
     * Define o Locale atual.
     * @param locale Locale
     */
    @SuppressWarnings("SameParameterValue")
    private void setCurrentLocale(Locale locale) {
        this.currentLocale = locale;
    }

    /**
     * Define o locale com base no contexto do aplicativo.
     * @param context Contexto
     * @return Context
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Context wrapWithLocale(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        conf.setLocale(getLocale());
        LocaleList localeList = new LocaleList(getLocale());
        conf.setLocales(localeList);
        return context.createConfigurationContext(conf);
    }

    /**
     * Obtém o contexto local
     * @param context Contexto
     * @return Contexto
     */
    public Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return wrapWithLocale(context);
        } else {
            return context;
        }
    }

    /**
     * Atualiza o locale para o índice definido.
     * @param context Contexto
     * @param index Índice
     */
    public void updateLocale(Context context, int index) {
        applyLocale(index);

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocale(getLocale());
            context.createConfigurationContext(conf);
        } else {
            conf.locale = getLocale();
            res.updateConfiguration(conf, dm);
            res.flushLayoutCache();
        }
    }

    /**
     * Indica se o locale atual é personalizado, ignorando o idioma do sistema.
     * @return Booleano
     */
    public boolean isCustomLocale() {
        return customLocale;
    }

    /**
     * Obtém o índice do locale atual.
     * @return Índice
     */
    public int getLocaleIndex() {
        return localeIndex;
    }

    /**
     * Obtém o locale atual.
     * @return Locale
     */
    public Locale getLocale() {
        return currentLocale;
    }

    /**
     * Obtém o locale do sistema.
     * @return Locale
     */
    public Locale getSystemLocale() {
        return this.systemLocale;
    }

    /**
     * Indica se o idioma atual é inglês, japonês, coreano ou chinês.
     * @return Booleano
     */
    public boolean isCjkLanguage() {
        String lang = currentLocale.getLanguage().toLowerCase();
        return lang.equals("en") || lang.equals("ja") || lang.equals("ko") || lang.equals("zh");
    }

    /**
     * Define o uso de um locale customizado.
     * @param custom Booleano
     */
    public void setCustomLocale(boolean custom) {
        this.customLocale = custom;
    }

    /**
     * Define o índice do locale.
     * @param index Índice
     */
    public void setLocaleIndex(int index) {
        this.localeIndex = index;
    }

    /**
     * Define o locale do sistema.
     * @param locale Locale
     */
    public void setSystemLocale(Locale locale) {
        this.systemLocale = locale;
    }
}
