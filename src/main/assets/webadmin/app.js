'use strict';
// The browser panel: logs in or pairs, shows /api/state and calls the server's endpoints.
const $ = (id) => document.getElementById(id);
let state = null;
let browsing = { site: null, path: '' };
// Editors keep what is typed across refreshes, until it is saved or the editor is closed.
let phpIni = null;
let editing = null;
// The server types that run an app with a start command instead of serving files.
const APPS = ['NODE', 'PYTHON'];

async function api(method, path, body, raw) {
  const opt = { method, headers: { 'X-Requested-With': 'wbpanel' } };
  if (raw !== undefined) opt.body = raw;
  else if (body !== undefined) {
    opt.body = JSON.stringify(body);
    opt.headers['Content-Type'] = 'application/json';
  }
  const r = await fetch(path, opt);
  if (r.status === 401) { if (path === '/api/login') throw new Error(t('wrongPassword')); show(false); throw new Error(t('login')); }
  const data = (r.headers.get('Content-Type') || '').includes('json') ? await r.json() : await r.text();
  if (!r.ok) throw new Error((data && data.error) || `${r.status} ${r.statusText}`);
  return data;
}

function fail(e) { $('error').textContent = e.message; $('error').hidden = false; }
async function act(method, path, body) {
  try { await api(method, path, body); await refresh(); } catch (e) { fail(e); }
}
const enc = encodeURIComponent;
const ask = (label, value) => { const v = prompt(label, value ?? ''); return v === null ? null : v.trim(); };

function el(tag, props, ...children) {
  const e = document.createElement(tag);
  Object.assign(e, props || {});
  for (const c of children.flat(Infinity)) if (c !== null && c !== undefined && c !== false && c !== "") e.append(c);
  return e;
}
const btn = (label, onclick, danger) => el('button', { onclick, className: danger ? 'danger' : '' }, label);
const toggle = (label, on, path, key = 'enabled') => btn(`${label}: ${on ? 'on' : 'off'}`, () => act('POST', path, { [key]: !on }));
const section = (title, ...body) => el('details', { open: true }, el('summary', {}, title), ...body);
const row = (...cells) => el('tr', {}, cells.map((c) => el('td', {}, c)));
const table = (rows) => el('table', {}, rows);
async function showText(path) {
  try { $('output').textContent = await api('GET', path); $('output').hidden = false; } catch (e) { fail(e); }
}

function show(loggedIn) {
  $('login').hidden = loggedIn;
  $('panel').hidden = !loggedIn;
  $('logout').hidden = !loggedIn;
}

async function refresh() {
  state = await api('GET', '/api/state');
  show(true);
  render();
  if (browsing.site) listFiles();
  // While a job runs, the state is read again until it ends.
  if (state.busy) setTimeout(() => refresh().catch(fail), 1500);
}

function render() {
  const s = state;
  $('error').hidden = !s.error;
  $('error').textContent = s.error || '';
  if (s.error) $('error').append(' ', btn('×', () => act('POST', '/api/clear-error', {})));
  const host = location.hostname;
  $('panel').replaceChildren(
    section(t('server'),
      el('p', {}, `${s.running ? t('running') : t('stopped')}${s.busy ? ' · ' + s.busy : ''}`),
      s.installed ? btn(s.running ? t('stop') : t('start'), () => act('POST', '/api/server', { action: s.running ? 'stop' : 'start' }))
        : btn(t('install'), () => act('POST', '/api/install', {})),
      toggle('Autostart', s.keepAlive.autostart, '/api/autostart'),
      btn(`Mbit/s: ${s.bandwidthMbps || '∞'}`, () => { const v = ask('Mbit/s (0 = ∞)', s.bandwidthMbps); if (v !== null) act('POST', '/api/bandwidth', { mbps: +v }); }),
      el('pre', {}, s.log.join('\n'))),
    section(t('services'), table(Object.entries(s.services).map(([name, on]) =>
      row(name, el('span', { className: on ? 'ok' : 'off' }, on ? t('running') : t('stopped')), name !== 'sftp' && btn(t('log'), () => showText(`/api/services/${enc(name)}/log`)))))),
    sitesSection(s, host),
    filesSection(),
    databasesSection(s),
    backupsSection(s),
    cronSection(s),
    mailSection(s),
    phpIniSection(),
    section(t('addons'), el('p', {}, s.addonsFolder), table(s.addons.map((a) => row(a.label, a.installed || (a.fileFound ? a.file : '—'),
      a.installed ? btn(t('remove'), () => act('DELETE', `/api/addons/${enc(a.name)}`), true) : btn('Install', () => act('POST', `/api/addons/${enc(a.name)}/install`, {})))))),
    tunnelSection(s),
    section(t('traffic'), table(Object.entries(s.traffic.total).map(([period, [rx, tx]]) => row(period, `↓ ${rx}`, `↑ ${tx}`)))),
    el('pre', { id: 'output', hidden: true }),
  );
}

function sitesSection(s, host) {
  const newSite = () => {
    const name = ask('Name'); if (!name) return;
    const port = ask('Port', s.nextPort); if (port === null) return;
    const server = ask(`Server (${s.available.join(', ')})`, s.available[0] || 'NGINX'); if (!server) return;
    const php = !APPS.includes(server) && confirm('PHP?');
    act('POST', '/api/sites', { name, port: +port, server, php, wordpress: php && confirm('WordPress?'), folder: '' });
  };
  const editSite = (site, p) => {
    const name = ask('Name', site.name); if (!name) return;
    const port = ask('Port', site.port); if (port === null) return;
    const server = ask(`Server (${s.available.join(', ')})`, site.server); if (!server) return;
    const folder = ask('Folder', site.folder); if (folder === null) return;
    const body = { name, port: +port, server, folder };
    if (!APPS.includes(server)) body.php = confirm('PHP?');
    else if ((body.command = ask('Command', site.command)) === null) return;
    act('POST', p, body);
  };
  return section(t('sites'), btn(t('newSite'), newSite), table(s.sites.map((site) => {
    const p = `/api/sites/${enc(site.name)}`;
    return row(el('a', { href: `http://${host}:${site.port}/`, target: '_blank' }, site.name),
      `${site.serverLabel} · ${site.port}${site.stopped ? ' · ' + t('stopped') : ''}${site.tunnelUrl ? ' · ' + site.tunnelUrl : ''}`,
      [btn(site.stopped ? t('start') : t('stop'), () => act('POST', p, { stopped: !site.stopped })),
        btn('Edit', () => editSite(site, p)),
        btn(t('files'), () => { browsing = { site: site.name, path: '' }; listFiles(); }),
        toggle('SFTP', site.ftp, `${p}/ftp`), site.ftp && btn('SFTP password', () => act('POST', `${p}/ftp`, { enabled: true, newPassword: true })),
        site.ftp && el('code', {}, `SFTP: ${site.name} · ${t('password')} ${site.ftpPassword} · port ${s.sftpPort}`),
        toggle(t('tunnel'), site.tunnel, `${p}/tunnel`), toggle('wp-admin local', site.adminLocal, `${p}/admin-local`),
        btn('Repo', () => { const repo = ask('Repo', site.repo); const branch = repo === null ? null : ask('Branch', site.branch);
          if (branch !== null) act('POST', `${p}/repo`, { repo, branch }); }),
        site.repo && btn('Deploy', () => act('POST', `${p}/deploy`, {})),
        btn('Dependencies', () => act('POST', `${p}/dependencies`, {})),
        site.app && btn('Restart', () => act('POST', `${p}/restart`, {})), site.app && btn(t('log'), () => showText(`${p}/log`)),
        site.cacheAvailable && toggle('Cache', site.cache, `${p}/cache`), site.cache && btn('Purge', () => act('POST', `${p}/cache`, { purge: true })),
        btn(`Quota: ${site.quotaGb || '∞'} GB`, () => { const gb = ask('GB (0 = ∞)', site.quotaGb); if (gb !== null) act('POST', `${p}/quota`, { gb: +gb }); }),
        !site.dbName && btn('Database', () => { const name = ask('Database', site.id.replace(/-/g, '_')); if (name) act('POST', `${p}/database`, { name, engine: 'MARIADB' }); }),
        site.wordpress ? [btn('wp-admin', async () => { try { open((await api('POST', `${p}/wordpress/login`, {})).url); } catch (e) { fail(e); } }),
          btn('WordPress ×', () => confirm(t('confirm')) && act('DELETE', `${p}/wordpress`), true)]
          : site.php && btn('WordPress', () => act('POST', `${p}/wordpress`, {})),
        btn('Backup', () => act('POST', '/api/backups', { site: site.name })),
        btn(t('remove'), () => { if (!confirm(t('confirm'))) return;
          act('DELETE', `${p}?files=${confirm('Files?') ? 1 : 0}&db=${site.dbName && confirm('Database?') ? 1 : 0}`); }, true)]);
  })));
}

function filesSection() {
  return section(t('files'), el('div', { id: 'files' }, browsing.site ? '…' : '—'));
}

async function listFiles() {
  const { site, path } = browsing;
  const base = `/api/files/${enc(site)}`;
  const q = (name) => `path=${enc(path)}&name=${enc(name)}`;
  const op = (body) => act('POST', `${base}/op`, { path, ...body }).then(listFiles);
  try {
    const entries = await api('GET', `${base}?path=${enc(path)}`);
    const upload = el('input', { type: 'file', onchange: async () => {
      for (const f of upload.files) await api('PUT', `${base}/upload?${q(f.name)}`, undefined, f).catch(fail);
      listFiles();
    } });
    $('files').replaceChildren(el('p', {}, `${site}/${path}`), editing || '',
      path && btn('..', () => { browsing.path = path.split('/').slice(0, -1).join('/'); listFiles(); }),
      btn('New folder', () => { const name = ask('Folder'); if (name) op({ op: 'mkdir', name }); }),
      btn('New file', () => { const name = ask('File'); if (name) op({ op: 'touch', name }); }), upload,
      table(entries.map((e) => row(
        e.dir ? el('a', { href: '#', onclick: () => { browsing.path = path ? `${path}/${e.name}` : e.name; listFiles(); return false; } }, e.name + '/') : e.name,
        e.dir ? '' : `${e.size} B`,
        [!e.dir && btn('Edit', () => editFile(base, q(e.name))),
          el('a', { href: `${base}/download?${q(e.name)}${e.dir ? '&zip=1' : ''}` }, '⬇'),
          btn('Rename', () => { const newName = ask('Name', e.name); if (newName) op({ op: 'rename', name: e.name, newName }); }),
          e.name.endsWith('.zip') && btn('Unzip', () => op({ op: 'unzip', name: e.name })),
          btn(t('remove'), () => confirm(t('confirm')) && op({ op: 'delete', name: e.name }), true)]))));
  } catch (e) { fail(e); }
}

async function editFile(base, query) {
  try {
    const area = el('textarea', { rows: 20, value: await api('GET', `${base}/text?${query}`) });
    const close = () => { editing = null; listFiles(); };
    editing = el('div', {}, area, btn(t('save'), () => api('PUT', `${base}/text?${query}`, undefined, area.value).then(close, fail)), btn('×', close));
    listFiles();
  } catch (e) { fail(e); }
}

function databasesSection(s) {
  const dbAdminLogin = async (db) => { try { open((await api('POST', '/api/dbadmin/login', { db })).url); } catch (e) { fail(e); } };
  return section(t('databases'),
    btn(t('newDatabase'), () => { const name = ask('Name'); if (name) act('POST', '/api/databases', { name, engine: 'MARIADB' }); }),
    toggle('phpMyAdmin', s.dbAdmin, '/api/dbadmin'), s.dbAdmin && btn('phpMyAdmin ↗', () => dbAdminLogin('')),
    table(s.databases.map((d) => row(d.name, `${d.label} · ${d.host}:${d.port}`, d.password || '',
      [s.dbAdmin && btn('↗', () => dbAdminLogin(d.name)),
        btn(t('remove'), () => confirm(t('confirm')) && act('DELETE', `/api/databases/${enc(d.engine)}/${enc(d.name)}`), true)]))));
}

function backupsSection(s) {
  return section(t('backups'),
    toggle('Auto', s.autoBackup, '/api/backups/auto'),
    btn(`Place: ${s.backupPlace}`, () => { const place = ask('both | device | sd', s.backupPlace); if (place) act('POST', '/api/backups/place', { place }); }),
    btn('Backup all', () => act('POST', '/api/backups', {})),
    table(s.backups.map((b) => row(b.id, `${b.size} B${b.full ? ' · full' : ''}${b.db ? ' · db' : ''}`,
      [btn('Restore', () => { const site = s.sites.find((x) => x.id === b.site); if (site && confirm(t('confirm'))) act('POST', '/api/backups/restore', { site: site.name, id: b.id }); }),
        btn(t('remove'), () => confirm(t('confirm')) && act('DELETE', `/api/backups/${enc(b.id)}`), true)]))));
}

function cronSection(s) {
  return section(t('cron'),
    btn('+', () => { const schedule = ask('Schedule', '*/5 * * * *'); const command = schedule && ask('Command'); if (command) act('POST', '/api/cron', { schedule, command }); }),
    table(s.cron.map((c) => row(c.schedule, el('code', {}, c.command),
      [toggle('', c.enabled, `/api/cron/${enc(c.id)}`), btn(t('remove'), () => act('DELETE', `/api/cron/${enc(c.id)}`), true)]))),
    el('pre', {}, s.cronLog));
}

function mailSection(s) {
  const m = s.mail;
  if (!m.installed) return section(t('mail'), el('p', {}, '—'));
  return section(t('mail'),
    toggle(t('mail'), m.enabled, '/api/mail'), toggle('Inbound', m.inbound, '/api/mail', 'inbound'),
    btn(`Domains: ${m.domains.join(', ') || '—'}`, () => { const v = ask('Domains', m.domains.join(', ')); if (v !== null) act('POST', '/api/mail', { domains: v.split(/[\s,]+/).filter(Boolean) }); }),
    btn('Relay', () => { const relayHost = ask('Host', m.relayHost); if (relayHost === null) return;
      act('POST', '/api/mail', { relayHost, relayPort: +(ask('Port', m.relayPort) || 587), relaySecurity: ask('starttls | tls | none', m.relaySecurity) || 'starttls',
        relayUser: ask('User', m.relayUser) || '', relayPassword: ask('Password') || '' }); }),
    btn('Test', () => { const to = ask('To'); if (to) act('POST', '/api/mail/test', { to }); }),
    m.inboundToken && el('p', {}, `Inbound token: ${m.inboundToken}`),
    btn('New secret', () => act('POST', '/api/mail/secret', {})), btn('Worker', () => showText('/api/mail/worker')),
    btn('+', () => { const address = ask('Address'); const password = address && ask('Password'); if (password) act('POST', '/api/mail/mailboxes', { address, password }); }),
    table(m.mailboxes.map((b) => row(b.address, [
      btn(t('password'), () => { const password = ask(t('password')); if (password) act('POST', `/api/mail/mailboxes/${enc(b.id)}/password`, { password }); }),
      btn(t('remove'), () => confirm(t('confirm')) && act('DELETE', `/api/mail/mailboxes/${enc(b.id)}`), true)]))));
}

function phpIniSection() {
  if (!phpIni) {
    phpIni = el('textarea', { rows: 12 });
    api('GET', '/api/phpini').then((ini) => { phpIni.value = ini.custom; }, fail);
  }
  const area = phpIni;
  const out = el('p');
  const save = (body) => api('PUT', '/api/phpini', body).then(() => { phpIni = null; return refresh(); }).catch(fail);
  return section(t('phpIni'), area, out,
    btn(t('check'), async () => { try { out.textContent = (await api('POST', '/api/phpini/check', { text: area.value })).error || 'OK'; } catch (e) { fail(e); } }),
    btn(t('save'), () => save({ text: area.value })),
    btn(t('reset'), () => save({ reset: true })));
}

function tunnelSection(s) {
  const cert = el('input', { type: 'file', onchange: async () => {
    const data = await cert.files[0].text();
    act('POST', '/api/cloudflare/login', { data, expectedId: '' });
  } });
  return section(t('tunnel'),
    el('p', {}, [s.namedTunnel || '—', s.namedTunnelId ? ` · ${s.namedTunnelId}` : '', s.namedTunnelError ? ` · ${s.namedTunnelError}` : '']),
    btn('Token', () => { const token = ask('Token'); if (token !== null) act('POST', '/api/tunnel', { token }); }),
    s.namedTunnel && btn(t('remove'), () => act('POST', '/api/tunnel', { token: '' }), true),
    s.cloudflareLoggedIn ? btn('Cloudflare logout', () => act('POST', '/api/cloudflare/logout', {}))
      : [btn('Cloudflare login', () => act('POST', '/api/cloudflare/start', {})), ' cert.pem ', cert],
    s.cloudflareLoginUrl && el('a', { href: s.cloudflareLoginUrl, target: '_blank' }, s.cloudflareLoginUrl));
}

async function pair() {
  try {
    const { id } = await api('POST', '/api/pair');
    $('qr').src = `/api/pair/${id}/qr.svg`;
    $('pairing').hidden = false;
    const poll = setInterval(async () => {
      const r = await fetch(`/api/pair/${id}`);
      if (!r.ok) { clearInterval(poll); $('pairing').hidden = true; return; }
      if ((await r.json()).approved) { clearInterval(poll); $('pairing').hidden = true; refresh().catch(fail); }
    }, 2000);
  } catch (e) { fail(e); }
}

document.querySelectorAll('[data-t]').forEach((e) => { e.textContent = t(e.dataset.t); });
$('login-form').onsubmit = async (ev) => {
  ev.preventDefault();
  try { await api('POST', '/api/login', { password: $('password').value }); $('error').hidden = true; await refresh(); } catch (e) { fail(e); }
};
$('pair').onclick = pair;
$('logout').onclick = () => api('POST', '/api/logout', {}).finally(() => show(false));
refresh().catch(() => show(false));
