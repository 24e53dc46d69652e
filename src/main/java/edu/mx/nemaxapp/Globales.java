/*
 * Keeps the signed-in session in the application object, so every activity reads the same values:
 * user, domain, token, current URL, two menu arrays and three flags. The values live only in
 * memory; LoginActivity fills them from saved preferences or from a login reply.
 */
package edu.mx.nemaxapp;

import android.app.Application;

public class Globales extends Application {
    private String token;
    private String dominio;
    private String user;
    private String urlActual;
    private String[] menu;
    private String[] menuLinks;
    /**
     * These flags are boxed and stay null until first set, so callers must handle null, as
     * LoginActivity does before reading the add flag.
     */
    private Boolean agregar;
    private Boolean cerrar;
    private Boolean reporte;
    public String getUserName() {
        return user;
    }
    public String getToken() {
        return token;
    }
    public String getDominio(){ return dominio; }
    public String getUrlActual() {
        return urlActual;
    }
    public String[] getMenu(){
        return menu;
    }
    public String[] getMenuLinks(){ return menuLinks; }
    public Boolean getAgregar() { return agregar; }
    public Boolean getCerrar() { return cerrar; }
    public Boolean getReporte() { return reporte; }
    public void setUser(String u) { user = u; }
    public void setToken(String t) {
        token = t;
    }
    public void setDominio(String d){ dominio = d; }
    public void setUrlActual(String uA) {
        urlActual = uA;
    }
    public void setMenu(String[] m) { this.menu = m; }
    public void setMenuLinks(String[] ml){ this.menuLinks = ml; }
    public void setAgregar(boolean a) { this.agregar = a; }
    public void setCerrar(boolean c) { this.cerrar = c; }
    public void setReporte(boolean r) { this.reporte = r; }

}
