#!/usr/bin/env bash
# Stand-in of the phone that PanelHost runs on (see README, "The stand-in host"). Sets up, on this
# machine, what the phone provides: /system/bin, the writable app root, Debian's programs behind
# the engine's libbin_<name>.so names (stubs/lib), and the engine bundle that the APK carries as
# assets (usr.tar, addons.json), built into stubs/build/assets for the runs and tests only.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pkgs=(mksh nginx php-fpm php-cli php-mysql php-mbstring php-xml mariadb-server mariadb-client phpmyadmin apache2-bin
      wordpress wordpress-theme-twentytwentythree openssl)
missing=()
for p in "${pkgs[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
# Node.js and npm come with this kind of machine; Debian's are the fallback.
command -v node >/dev/null || missing+=(nodejs npm)
for p in git python3; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  # The servers are only needed as programs: their own services must not start on the app's ports.
  printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi

# /system/bin: the phone's shell and toolbox.
mkdir -p /system/bin
# The phone's shell is mksh.
ln -sfn /bin/mksh /system/bin/sh
for t in tar rm cp gzip env cat sleep mkdir ls chmod ln mv sed grep head tail date kill id wc sort \
         cut tr touch dirname basename find xargs printf true false echo mktemp stat readlink ps; do
  src=$(command -v "$t")
  ln -sfn "$src" "/system/bin/$t"
done
cp "$here/linker64" /system/bin/linker64
chmod +x /system/bin/linker64 "$here"/lib/*.so

# The app's private root (hard-coded by the app, as on the phone).
mkdir -p /data/data/dev.gna.wbpanel/files

# The engine bundle: usr/ as the engine expects it under $PREFIX.
build="$here/build"
rm -rf "$build" && mkdir -p "$build/usr/share/mariadb" "$build/usr/etc/nginx" "$build/usr/lib" "$build/assets"
for f in system_tables performance_tables system_tables_data sys_schema; do
  cp "/usr/share/mysql/mysql_$f.sql" "$build/usr/share/mariadb/mariadb_$f.sql"
done
cp /usr/share/mysql/fill_help_tables.sql /usr/share/mysql/maria_add_gis_sp_bootstrap.sql "$build/usr/share/mariadb/"
# nginx's own fastcgi_params, as the engine's nginx ships it: Debian's adds an HTTP_HOST without the port.
grep -v '^fastcgi_param *HTTP_HOST' /etc/nginx/fastcgi_params > "$build/usr/etc/nginx/fastcgi_params"
cp /etc/nginx/mime.types "$build/usr/etc/nginx/"
# The bundle's termux-exec library, which the engine preloads into every program (LD_PRELOAD): its
# stand-in is a shared object that does nothing, as this machine's programs need no path rewriting.
gcc -shared -fPIC -o "$build/usr/lib/libtermux-exec-ld-preload.so" -x c /dev/null
# The engine's python command is its Python 3.14.
mkdir -p "$build/usr/bin" && ln -s python3.14 "$build/usr/bin/python"
tar -cf "$build/assets/usr.tar" -C "$build" usr
# The Apache add-on, as the add-ons folder on the phone holds it, and the catalog entry that the
# bundle's addons.json gives for it.
mkdir -p "$build/apache/usr/bin" "$build/apache/usr/libexec/apache2" "$build/apache/usr/etc/apache2" "$build/addons"
cp /usr/lib/apache2/modules/mod_*.so "$build/apache/usr/libexec/apache2/"
cp /etc/mime.types "$build/apache/usr/etc/apache2/"
# On the phone Apache runs as the app's user with shared modules only. Debian's refuses to serve as
# root and has unixd and log_config compiled in: it runs as www-data with the file access that the app's
# user has, on a copy of the config without those two LoadModule lines.
cat > "$build/apache/usr/bin/httpd" <<'HTTPD'
#!/bin/bash
# Stand-in of the add-on's httpd: Debian's Apache.
args=(); prev=
for a in "$@"; do
  if [ "$prev" = -f ]; then sed -E '/LoadModule (unixd|log_config)_module/d' "$a" > "$a.debian"; a="$a.debian"; fi
  args+=("$a"); prev=$a
done
exec /usr/bin/setpriv --reuid=www-data --regid=www-data --clear-groups --inh-caps=+dac_override,+dac_read_search \
  --ambient-caps=+dac_override,+dac_read_search /usr/sbin/apache2 "${args[@]}"
HTTPD
chmod +x "$build/apache/usr/bin/httpd"
tar -czf "$build/addons/apache.tar.gz" -C "$build/apache" usr
# The mail add-on: the Stalwart stand-in (stubs/mail) under its two names, and a Roundcube placeholder
# page where the webmail would be.
mkdir -p "$build/mail/usr/stalwart/bin" "$build/mail/usr/glibc/lib" "$build/mail/usr/roundcube/public_html" \
  "$build/mail/usr/roundcube/config"
cp "$here/mail/stalwart" "$build/mail/usr/stalwart/bin/stalwart"
cp "$here/mail/stalwart" "$build/mail/usr/stalwart/bin/stalwart-cli"
echo '<?php echo "Webmail";' | tee "$build/mail/usr/roundcube/index.php" > "$build/mail/usr/roundcube/public_html/index.php"
tar -czf "$build/addons/mail.tar.gz" -C "$build/mail" usr
# The OpenLiteSpeed add-on: the OpenLiteSpeed stand-in (stubs/ols), which hands the serving to nginx.
mkdir -p "$build/ols/usr/ols/bin" "$build/ols/usr/ols/conf/vhosts"
cp "$here/ols/openlitespeed" "$build/ols/usr/ols/bin/openlitespeed"
cp /etc/nginx/mime.types "$build/ols/usr/ols/conf/mime.properties"
tar -czf "$build/addons/openlitespeed.tar.gz" -C "$build/ols" usr
entry() { printf '"%s": {"version": "%s", "file": "%s.tar.gz", "sha256": "%s", "size": %s}' "$1" "$2" "$1" \
  "$(sha256sum "$build/addons/$1.tar.gz" | cut -d' ' -f1)" "$(stat -c %s "$build/addons/$1.tar.gz")"; }
echo "{$(entry apache 2.4.65), $(entry mail 0.13), $(entry openlitespeed 1.8.3)}" > "$build/assets/addons.json"
# phpMyAdmin as the bundle carries it: Debian's, reading its config from its own folder.
mkdir -p "$build/pma" "$build/assets/dbadmin"
cp -rL /usr/share/phpmyadmin "$build/pma/phpmyadmin"
sed -i "s|'configFile' => '/etc/phpmyadmin/config.inc.php'|'configFile' => ROOT_PATH . 'config.inc.php'|" \
  "$build/pma/phpmyadmin/libraries/vendor_config.php"
tar -cf "$build/assets/dbadmin/phpmyadmin.tar" -C "$build/pma" phpmyadmin
# The stand-in of wordpress.org (stubs/wordpress-org): WordPress as latest.tar.gz holds it, Debian's tree
# with its links followed and without Debian's own wp-config.php; a plain stand-in of the LiteSpeed Cache
# plug-in; a certificate for both names, and the trust store and hosts file that the tests' JVM reads.
wp="$build/wordpress-org"
mkdir -p "$wp/files/plugin" "$wp/tree/litespeed-cache"
cp -rL /usr/share/wordpress "$wp/tree/wordpress" && rm "$wp/tree/wordpress/wp-config.php"
tar -czf "$wp/files/latest.tar.gz" -C "$wp/tree" wordpress
sha1sum "$wp/files/latest.tar.gz" | cut -d' ' -f1 > "$wp/files/latest.tar.gz.sha1"
printf '<?php\n/*\nPlugin Name: LiteSpeed Cache\nDescription: Stand-in of the LiteSpeed Cache plug-in.\n*/\n' \
  > "$wp/tree/litespeed-cache/litespeed-cache.php"
(cd "$wp/tree" && python3 -m zipfile -c "$wp/files/plugin/litespeed-cache.latest-stable.zip" litespeed-cache)
rm -rf "$wp/tree"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=wordpress.org -keyout "$wp/key.pem" -out "$wp/cert.pem" \
  -addext "subjectAltName=DNS:wordpress.org,DNS:downloads.wordpress.org" 2>/dev/null
keytool -importcert -noprompt -alias wordpress-org -file "$wp/cert.pem" -keystore "$wp/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 localhost $(hostname) wordpress.org downloads.wordpress.org" > "$build/hosts"
# A new bundle comes with a new app version on the phone: an engine installed from an older one is
# updated when the app next starts.
marker=/data/data/dev.gna.wbpanel/files/usr/.wbpanel-engine
if [ -f "$marker" ]; then echo outdated > "$marker"; fi
echo "stand-in host ready"
