// Interface texts of the browser panel, in the app's language (the lang that the server puts on <html>).
const TEXTS = {
  en: { password: 'Password', login: 'Log in', pair: 'Pair with the phone', pairHint: 'Scan this code with the app on the phone and approve it there.', logout: 'Log out',
        server: 'Server', start: 'Start', stop: 'Stop', install: 'Install the engine', sites: 'Sites', newSite: 'New site', databases: 'Databases', newDatabase: 'New database',
        backups: 'Backups', cron: 'Cron jobs', mail: 'Mail', traffic: 'Traffic', tunnel: 'Tunnel', phpIni: 'php.ini', addons: 'Add-ons', services: 'Services', files: 'Files',
        settings: 'Settings', remove: 'Remove', save: 'Save', check: 'Check', reset: 'Reset', log: 'Log', running: 'running', stopped: 'stopped', confirm: 'Are you sure?', wrongPassword: 'Wrong password.' },
  es: { password: 'Contraseña', login: 'Entrar', pair: 'Vincular con el teléfono', pairHint: 'Escanea este código con la app del teléfono y apruébalo allí.', logout: 'Salir',
        server: 'Servidor', start: 'Encender', stop: 'Apagar', install: 'Instalar el motor', sites: 'Sitios', newSite: 'Nuevo sitio', databases: 'Bases de datos', newDatabase: 'Nueva base de datos',
        backups: 'Copias', cron: 'Tareas cron', mail: 'Correo', traffic: 'Tráfico', tunnel: 'Túnel', phpIni: 'php.ini', addons: 'Complementos', services: 'Servicios', files: 'Archivos',
        settings: 'Ajustes', remove: 'Quitar', save: 'Guardar', check: 'Comprobar', reset: 'Restablecer', log: 'Registro', running: 'encendido', stopped: 'apagado', confirm: '¿Seguro?', wrongPassword: 'Contraseña incorrecta.' },
};
function t(key) {
  const lang = (document.documentElement.lang || 'en').slice(0, 2);
  return (TEXTS[lang] || TEXTS.en)[key] || TEXTS.en[key] || key;
}
