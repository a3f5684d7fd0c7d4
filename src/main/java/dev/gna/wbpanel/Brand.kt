package dev.gna.wbpanel

/** Nombres centralizados: cambiar marca = editar aquí. */
object Brand {
    const val NAME = "PanelHost"
    const val DEVELOPER = "Northwind Labs"
    const val WEBSITE = "https://northwind.example"
    /**
     * Display text for WEBSITE, without the scheme.
     */
    const val WEBSITE_LABEL = "northwind.example"
}
