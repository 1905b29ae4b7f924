package com.valvinix.ajerureCobranzaSanycer;

public class Funcion {

    /**
     * Obtener cada valor de una cadena delimitada
     * @param cadena Ejm: P|11111|EMPRESA EJEMPLO|5550000
     * @param numero numero de la cadena que se quiere obtener
     * @return La cadena solicitada
     */
    public static String getFila(String cadena,int numero){
        int cont = 0;
        int hasta = 0;
        int desde = -1;

        for(int i=0; i<cadena.length();i++){
            if(cadena.charAt(i)=='|'){
                cont += 1;

                if(cont == (numero-1)){
                    desde = i;
                }

                if(cont == numero){
                    desde += 1;
                    hasta = i;
                    return cadena.substring(desde,hasta);
                }
            }
        }

        if(cont == (numero-1)){
            return cadena.substring(desde+1);
        }

        return "";
    }

}
