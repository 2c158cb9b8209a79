"""Stand-in for the two remote servers that IMGenerateServiceImpl calls: Tencent IM's REST API
(account_import, group_msg_get_simple) and the session server (/im/getSessionList, /im/getMsgHistory).
Listens on localhost:8088; reads its data from a JSON file at every request (default: stubs/data.json).
Usage: python3 stubs/im_stub.py [data.json]"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

DATA = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'data.json')
accounts = {}


def error(code, info):
    return {'ActionStatus': 'FAIL', 'ErrorCode': code, 'ErrorInfo': info}


def account_import(body, data):
    if not body.get('UserID'):
        return error(70169, 'UserID is empty')
    accounts[body['UserID']] = body
    return {'ActionStatus': 'OK', 'ErrorCode': 0}


def group_msg_get_simple(body, data):
    msgs = data['groups'].get(body.get('GroupId'))
    if msgs is None:
        return error(10010, 'group not found')
    seq = body.get('ReqMsgSeq')
    msgs = sorted((m for m in msgs if seq is None or m['MsgSeq'] <= seq), key=lambda m: -m['MsgSeq'])
    return {'ActionStatus': 'OK', 'ErrorCode': 0, 'GroupId': body['GroupId'],
            'RspMsgList': msgs[:body.get('ReqMsgNumber', 20)]}


def session_list(query, data):
    card = query.get('cardNo', [''])[0]
    return {'code': 200, 'data': [{k: v for k, v in s.items() if k != 'messages'}
                                  for s in data['sessions'] if s['cardNo'] == card]}


def msg_history(query, data):
    found = [s for s in data['sessions'] if str(s['id']) == query.get('id', [''])[0]]
    if not found:
        return {'code': 404, 'msg': 'session not found'}
    return {'code': 200, 'msg': json.dumps(found[0], ensure_ascii=False)}


ROUTES = {'/v4/im_open_login_svc/account_import': account_import,
          '/v4/group_open_http_svc/group_msg_get_simple': group_msg_get_simple,
          '/im/getSessionList': session_list, '/im/getMsgHistory': msg_history}


class Handler(BaseHTTPRequestHandler):
    def answer(self, arg):
        route = ROUTES.get(urlparse(self.path).path)
        if route is None:
            return self.send_error(404)
        with open(DATA, encoding='utf-8') as f:
            out = json.dumps(route(arg, json.load(f)), ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.answer(parse_qs(urlparse(self.path).query))

    def do_POST(self):
        self.answer(json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}'))


HTTPServer(('localhost', 8088), Handler).serve_forever()
