# Stand-in for the office server, the message server and the licence server, written from the app's calls
# (ExService goToWS/parseLineWS, callWSIM/confMessage, LicControl, LicenseManager, nastroikiActivity,
# ClientsActivity, Reports, ShowReportActivity, SaleDocsActivity). One port serves all; dispatch is by method name.
import argparse, base64, datetime as dt, html, json, os, re, threading, uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=8765)
ap.add_argument('--user', default='mobit')
ap.add_argument('--password', default='mobit')
ap.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'office.json'))
ap.add_argument('--mode', type=int)
A = ap.parse_args()


def when(v):
	m = re.fullmatch(r'([DM])([+-]\d+)?', v)
	if not m:
		return v
	n, t = int(m.group(2) or 0), dt.date.today()
	if m.group(1) == 'D':
		t += dt.timedelta(n)
	else:
		y, mo = divmod(t.month - 1 + n, 12)
		t = dt.date(t.year + y, mo + 1, 1)
	return t.strftime('%Y%m%d0000')


def fix(o):
	if isinstance(o, dict):
		return {k: fix(v) for k, v in o.items()}
	if isinstance(o, list):
		return [fix(v) for v in o]
	return when(o) if isinstance(o, str) else o


with open(A.data, encoding='utf-8') as f:
	D = fix(json.load(f))
U = D['user']
MODE = A.mode or U['mode']
NIL = '00000000-0000-0000-0000-000000000000'
orders = {o['docid']: o for o in D['orders']}
sales = {s['docid']: s for s in D['sales']}
cash = {c['docid']: c for c in D['cash']}
up, delivered, confirmed, sent, done = set(), set(), [], {}, set()
lock = threading.Lock()


def now():
	return dt.datetime.now().strftime('%Y%m%d%H%M')


def ters():
	return [t for t in D['territory'] if U['uuid'] in (t['usercode'], t['svcode'])]


def tids():
	return {t['uuid'] for t in ters()}


def store_of(tid):
	return next((t['storecode'] for t in D['territory'] if t['uuid'] == tid), '')


def find(rows, key, vals):
	return [r for r in rows if r[key] in vals]


def ids(p, name):
	try:
		return [x['code'] for x in json.loads(p)[name]]
	except (ValueError, KeyError, TypeError):
		return [p]


def page(sec, rows, key):
	# Paged sections: each call sends the next rows of the current round with sizeismax "1" while more remain;
	# the call after the last page starts a new round, so the app's repeat loops always end.
	if sec in done:
		sent[sec] = set()
		done.discard(sec)
	s = sent.setdefault(sec, set())
	rest = [r for r in rows if r[key] not in s]
	pg = rest[:D['page']]
	s.update(r[key] for r in pg)
	if len(rest) <= D['page']:
		done.add(sec)
	return pg, '1' if len(rest) > D['page'] else '0'


def mysales():
	mine = {s['uuid'] for s in D['stores'] if s['user'] == U['uuid']}
	return [s for s in sales.values() if s['sid'] in mine]


def myorders():
	return [o for o in orders.values() if o['tid'] in tids()]


def myclients():
	t = tids()
	used = {r['clcode'] for r in D['cllist'] if r['tpcode'] in t} | {d['clcode'] for d in D['debts'] if d['tcode'] in t}
	used |= {x['rid'] for x in myorders() + mysales() + [c for c in cash.values() if c['tid'] in t]}
	used |= {c['parentuuid'] for c in D['clients'] if c['uuid'] in used}
	return [c for c in D['clients'] if c['uuid'] in used]


def avail(store, good, skip=''):
	q = sum(float(r['qty']) for r in D['stocks'] if r['str'] == store and r['nom'] == good)
	for o in orders.values():
		if o['docid'] in up and o['docid'] != skip and store_of(o['tid']) == store:
			q -= sum(g['qty'] for g in o['goods'] if g['nom'] == good)
	return q


def fact(tid, per):
	return [o for o in orders.values() if o['tid'] == tid and o['data'][:6] == per[:6] and o['status'] != 3]


def fast(f):
	os_ = fact(f['territory'], f['period'])
	return dict(f, salqty=round(sum(g['qty'] for o in os_ for g in o['goods'])), salpack=len(os_),
		salsum=round(sum(o['sum'] for o in os_)))


def info():
	return {'agentCode': U['uuid'], 'agentName': U['name'], 'mode': MODE, 'mestodev': U['mestodev'], 'api': U['api']}


def getdata(p):
	t = tids()
	r = {'info': info(), 'firstinit': U['firstinit']}
	if MODE == 1:
		r['digest'] = [{'table': x} for x in D['digest']]
	if MODE != 3:
		r['dbtter'] = [{'tcode': x} for x in sorted(t)]
		r['dbtrep'] = [d for d in D['debts'] if d['tcode'] in t]
	if MODE in (1, 4):
		r['fastreports'] = [fast(f) for f in D['fastreports'] if f['territory'] in t]
		os_ = sorted(myorders(), key=lambda o: o['data'], reverse=True)
		r['orders'] = os_[:int(p['doclimits'])] if p.get('doclimits', '').isdigit() else os_
	return r


def init5(p):
	if p.get('step') == '1':
		sent.clear()
		done.clear()
	return {'firstinit': int(p.get('step') or 0)}


def getterritoryforuser(p):
	ts = ters()
	return {'territory': ts, 'stores': find(D['stores'], 'uuid', {t['storecode'] for t in ts}), 'pricelists': D['pricelists']}


def getclients(p):
	pg, more = page('clients', myclients(), 'uuid')
	return {'clients': pg, 'sizeismax': more}


def getclientslist(p):
	rows = [{'id': NIL, 'clcode': NIL}] + [dict({'id': r['clcode'] + ':' + r['tpcode'], 'clcode': r['clcode'], 'tpcode': r['tpcode']},
		**{'d%d' % (i + 1): int(c) for i, c in enumerate(r['days'])}) for r in D['cllist'] if r['tpcode'] in tids()]
	pg, more = page('cllist', rows, 'id')
	return {'cllist': pg, 'sizeismax': more}


def getnomenclature(p):
	pg, more = page('nomenclature', D['nomenclature'], 'uuid')
	return {'nomenclature': pg, 'sizeismax': more}


def prc(rows):
	return [{'id': r['pcode'] + ':' + r['gcode'], 'pcode': r['pcode'], 'gcode': r['gcode'], 'price': float(r['price'])} for r in rows]


def getprices(p):
	pg, more = page('prices', prc(D['prices']), 'id')
	return {'prices': {'mode': 'nonfull', 'prc': pg, 'sizeismax': more}}


def getprice(p):
	pl, gd = {x['uuid'] for x in D['pricelists']}, {x['uuid'] for x in D['nomenclature']}
	have = {r['pcode'] + ':' + r['gcode']: r for r in D['prices']}
	rows = [have.get(c) or {'pcode': c[:36], 'gcode': c[37:], 'price': 0} for c in ids(p.get('code', ''), 'reqprice')
		if c[:36] in pl and c[37:] in gd]
	return {'prices': {'mode': 'nonfull', 'prc': prc(rows), 'sizeismax': '0'}}


def getstocks(p):
	st = {t['storecode'] for t in ters()}
	rows = [{'id': r['str'] + ':' + r['nom'], 'nom': r['nom'], 'str': r['str'], 'qty': str(avail(r['str'], r['nom']))}
		for r in D['stocks'] if r['str'] in st]
	pg, more = page('stocks', rows, 'id')
	return {'stocks': {'mode': 'nonfull', 'actual': now(), 'stock': pg, 'sizeismax': more}}


def getstocksforterritory(p):
	st = store_of(p.get('code', ''))
	return {'stocks': {'mode': 'full', 'scode': st, 'actual': now(), 'stock': [{'id': r['str'] + ':' + r['nom'],
		'nom': r['nom'], 'qty': avail(st, r['nom'])} for r in D['stocks'] if r['str'] == st]}}


def cashgetdoc(p):
	pg, more = page('cash', [c for c in cash.values() if c['tid'] in tids()], 'docid')
	return {'cash': pg, 'sizeismax': more, 'kassy': D['kassy']}


def getsales(p):
	d = p.get('docid', '')
	return {'sales': mysales() if not d else [s for s in sales.values() if s['docid'] == d]}


def getsalesaln(p):
	return {'sales': find(list(sales.values()), 'docid', ids(p.get('docid', ''), 'reqsales'))}


def getorders(p):
	d = p.get('docid', '')
	if len(d) == 12 and d.isdigit():
		return {'orders': [o for o in myorders() if o['data'][:8] == d[:8]]}
	return {'orders': [o for o in orders.values() if o['docid'] == d]}


def delorder(p):
	o = orders.pop(p.get('docid', ''), None)
	up.discard(p.get('docid', ''))
	return {'orders': [dict(o, status=3)]} if o else {}


def getdebtreportv5(p):
	c = p.get('code', '')
	return {'dbts': {'tcode': c, 'dreport': now(), 'dbt': [d for d in D['debts'] if d['tcode'] == c]}}


def putorder(p):
	o = json.loads(p['order'])
	fid = o.get('docid') or ''
	sid = fid if len(fid) == 36 else str(uuid.uuid4())
	goods = [{'nom': g['nom'], 'qty': float(g['qty']), 'prs': float(g['prs'])} for g in o.get('set', [])]
	names = {g['uuid']: g['name'] for g in D['nomenclature'] if not g['isgroup']}
	err = ''
	if o.get('tcode') not in {t['uuid'] for t in D['territory']}:
		err = 'Неизвестная территория'
	elif o.get('rcode') not in {c['uuid'] for c in D['clients']}:
		err = 'Неизвестный покупатель'
	for g in goods:
		if not err and g['nom'] not in names:
			err = 'Неизвестный товар'
		elif not err and g['qty'] > avail(store_of(o['tcode']), g['nom'], sid):
			err = 'Недостаточно остатка: ' + names[g['nom']]
	if err:
		return {'orderconf': {'firstid': fid, 'secondid': fid, 'status': -1, 'comment': err}}
	din = o.get('din') or ''
	din = din if din > '2000' else now()
	old = orders.get(sid, {})
	orders[sid] = {'docid': sid, 'number': old.get('number') or '%08d' % (len(orders) + 1), 'data': din, 'datein': din,
		'dateout': max(o.get('dout') or '', din), 'datedelivery': o['date'] if (o.get('date') or '') > '2000' else din,
		'rid': o['rcode'], 'tid': o['tcode'], 'pid': o.get('pcode') or '', 'sum': float(o.get('sum') or 0),
		'cons': int(o.get('cons') or 0), 'inv': int(o.get('inv') or 0), 'promocode': o.get('promo') or '',
		'masterid': o.get('ozakaz') or '', 'status': 5, 'delivstatus': 0, 'dsc': int(o.get('dsc') or 0),
		'place': o.get('place') or '', 'comment': o.get('comment') or '', 'goods': goods}
	up.add(sid)
	return {'orderconf': {'firstid': fid, 'secondid': sid, 'status': 0, 'comment': ''}}


def putsales(p):
	d = json.loads(p['data'])
	s = sales.get(d.get('docid'))
	if not s:
		return {'salesconf': {'docid': d.get('docid') or '', 'status': -1, 'comment': 'Документ не найден'}}
	s.update(status=int(d['status']), backtype=str(d.get('backtype') or '0'), place=d.get('position') or '')
	return {'salesconf': {'docid': s['docid'], 'status': 0, 'comment': ''}}


def putcash(p):
	d = json.loads(p['data'])
	c = cash.get(d.get('docid'))
	if not c:
		return {'cashconf': {'docid': d.get('docid') or '', 'status': -1, 'comment': 'ПКО не найден'}}
	c.update(status=int(d['status']), sum=float(d.get('sum') or c['sum']))
	if (d.get('date') or '') > '2000':
		c['date'] = d['date']
	return {'cashconf': {'docid': c['docid'], 'status': 0, 'comment': ''}}


def confdata(p):
	confirmed.extend(json.loads(p.get('data') or '{}').get('cdata', []))
	return {}


def findclients(p):
	n = p.get('name', '').lower()
	return {'clients': [c for c in D['clients'] if n in c['name'].lower()]}


def getclientbyid(p):
	i = ids(p.get('id', ''), 'reqclients')
	return {'clients': [c for c in D['clients'] if c['uuid'] in i or c['code'] in i]}


def replagent(p):
	d = json.loads(p.get('data') or '{}')
	num, day = d.get('num') or '', (d.get('date') or '')[:8]
	s = next((s for s in sales.values() if num.endswith(s['number']) and s['data'][:8] == day), None)
	if not num or not s:
		return {'replagent': {'status': '1', 'comment': 'Документ не найден'}}
	if d.get('new'):
		s['sid'] = d['new']
	return {'replagent': {'status': '0', 'comment': ''}}


def report(title, head, rows):
	tr = lambda r, t='td': '<tr>' + ''.join('<%s>%s</%s>' % (t, html.escape(str(x)), t) for x in r) + '</tr>'
	h = ('<html><head><meta charset="utf-8"></head><body><h3>%s</h3><table border="1" cellspacing="0">%s%s</table></body></html>'
		% (html.escape(title), tr(head, 'th'), ''.join(tr(r) for r in rows)))
	return base64.b64encode(h.encode('utf-8')).decode()


def getreportplan(p):
	tid, per = p.get('code', ''), p.get('date', '')[:6]
	f = next((x for x in D['fastreports'] if x['territory'] == tid and x['period'][:6] == per), {})
	os_ = fact(tid, per)
	q, s = sum(g['qty'] for o in os_ for g in o['goods']), sum(o['sum'] for o in os_)
	pct = lambda a, b: '%.1f%%' % (100.0 * a / b) if b else '-'
	name = next((t['name'] for t in D['territory'] if t['uuid'] == tid), tid)
	return report('План: %s, %s.%s' % (name, per[4:], per[:4]), ('', 'План', 'Факт', '%'), [
		('Сумма', f.get('plansum', 0), round(s, 2), pct(s, f.get('plansum', 0))),
		('Количество', f.get('planqty', 0), round(q, 2), pct(q, f.get('planqty', 0))),
		('Заказы', f.get('planpack', 0), len(os_), pct(len(os_), f.get('planpack', 0)))])


def getdelreport(p):
	d = p.get('date', '')
	n = 8 if p.get('mode') == '1' else 6
	st = {1: 'Доставлено', 2: 'В доставке', 3: 'Удалён', 5: 'Ожидает подтверждения'}
	cl = {c['uuid']: c['name'] for c in D['clients']}
	rows = [(s['number'], '%s.%s.%s' % (s['data'][6:8], s['data'][4:6], s['data'][:4]), cl.get(s['rid'], s['rid']), s['sum'],
		st.get(s['status'], '') if s['backtype'] in ('', '0') else 'Возврат') for s in mysales() if s['data'][:n] == d[:n]]
	return report('Доставка за ' + (d[6:8] + '.' if n == 8 else '') + d[4:6] + '.' + d[:4], ('Номер', 'Дата', 'Покупатель', 'Сумма', 'Статус'),
		rows + [('Итого', '', '', sum(r[3] for r in rows), '')])


def read(p):
	return {'messages': [m for m in D['messages'] if m['uuid'] not in delivered]}


def conf(p):
	delivered.add(p.get('mesid', ''))
	return {}


def refuse(p):
	return {'licreg': {'status': '1', 'comment': 'Лицензия не выдана'}}


M = {
	'getdata': getdata, 'getdatawp': getdata, 'init5': init5, 'getterritoryforuser': getterritoryforuser,
	'getclients': getclients, 'getclientslist': getclientslist, 'getnomenclature': getnomenclature, 'getprices': getprices,
	'getstocks': getstocks, 'getstocksforterritory': getstocksforterritory, 'cashgetdoc': cashgetdoc, 'getsales': getsales,
	'getsalesaln': getsalesaln, 'getorders': getorders, 'delorder': delorder, 'getdebtreportv5': getdebtreportv5,
	'getspecdate': lambda p: {'spdate': D['spdate']},
	'getpromo': lambda p: {'promo': [x for x in D['promo'] if x['tcode'] in tids()]},
	'getspcons': lambda p: {'spcons': [x for x in D['spcons'] if x['tcode'] in tids()]},
	'getactivetp': lambda p: {'specprice': [x for x in D['specprice'] if x['tcode'] in tids()]},
	'getterritorybyid': lambda p: {'territory': find(D['territory'], 'uuid', [p.get('id')])},
	'getuserbyid': lambda p: {'users': find(D['users'], 'uuid', [p.get('id')])},
	'getstorebyid': lambda p: {'stores': find(D['stores'], 'uuid', [p.get('id')])},
	'getclientbyid': getclientbyid, 'findclients': findclients,
	'getnomenclaturebyid': lambda p: {'nomenclature': find(D['nomenclature'], 'uuid', ids(p.get('id', ''), 'reqnomenclature'))},
	'gettp': lambda p: {'pricelists': find(D['pricelists'], 'uuid', ids(p.get('code', ''), 'reqpricelist'))},
	'getprice': getprice, 'putorder': putorder, 'putsales': putsales, 'putcash': putcash, 'confdata': confdata,
	'reqdata': lambda p: {}, 'replagent': replagent, 'getreportplan': getreportplan, 'getdelreport': getdelreport,
	'read': read, 'conf': conf, 'getLicenceV7': lambda p: {'lic': {'key1': '', 'key2': '', 'key3': '', 'mode': MODE}},
	'registration': refuse, 'unregistration': refuse, 'bagcollector': lambda p: '0'}
NOAUTH = {'registration', 'unregistration', 'bagcollector'}
ENV = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">'
	'<soap:Body>%s</soap:Body></soap:Envelope>')


class H(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.1'

	def body(self):
		if self.headers.get('Content-Length'):
			return self.rfile.read(int(self.headers['Content-Length']))
		b = b''
		while True:
			n = int(self.rfile.readline().split(b';')[0], 16)
			b += self.rfile.read(n)
			self.rfile.readline()
			if not n:
				return b

	def send(self, code, text, hdr=()):
		b = text.encode('utf-8')
		self.send_response(code)
		self.send_header('Content-Type', 'text/xml; charset=utf-8')
		self.send_header('Content-Length', str(len(b)))
		self.send_header('Connection', 'close')
		for k, v in hdr:
			self.send_header(k, v)
		self.end_headers()
		self.wfile.write(b)
		self.close_connection = True

	def do_POST(self):
		try:
			m = next(e for e in ET.fromstring(self.body()) if e.tag.endswith('Body'))[0]
		except Exception:
			return self.send(400, '')
		ns, name = m.tag[1:].split('}') if m.tag[0] == '{' else ('', m.tag)
		p = {c.tag.split('}')[-1]: c.text or '' for c in m}
		if name not in M and '"cdata"' in p.get('data', ''):
			name = 'confdata'
		print(name, json.dumps(p, ensure_ascii=False)[:300], flush=True)
		h = self.headers.get('Authorization', '')
		try:
			ok = h[:6] == 'Basic ' and base64.b64decode(''.join(h[6:].split())).decode() == A.user + ':' + A.password
		except Exception:
			ok = False
		if name not in NOAUTH and not ok:
			return self.send(401, '', [('WWW-Authenticate', 'Basic realm="office"')])
		try:
			with lock:
				r = M[name](p)
		except Exception as e:
			f = '<soap:Fault><faultcode>soap:Server</faultcode><faultstring>%s</faultstring></soap:Fault>'
			return self.send(500, ENV % (f % escape('%s: %r' % (name, e))))
		t = r if isinstance(r, str) else json.dumps(r, ensure_ascii=False)
		self.send(200, ENV % ('<m:%sResponse xmlns:m="%s"><return>%s</return></m:%sResponse>' % (name, ns, escape(t), name)))

	def log_message(self, *a):
		pass


srv = ThreadingHTTPServer(('127.0.0.1', A.port), H)
print('listening on %d' % A.port, flush=True)
srv.serve_forever()
