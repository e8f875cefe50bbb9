#!/usr/bin/env python3
"""Writes the stand-in server's data set for this app's tests and start:
  stubs/data/files/UserFiles/...   small placeholder files the server serves (PNG pictures, dummy mp4s)
  stubs/data/server-data.txt       the rows the server answers from (sizes taken from the files above)
  src/main/assets/img_data/img_data.zip  the pages of the packaged catalogue, installed on the first run
Run it from anywhere: python3 stubs/data/make_data.py. The output is deterministic."""
import os, shutil, struct, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
COM = "C0001"            # @string/company_id
COM_NAME = "mingjilee"   # @string/company_name (first part of the mp4 URL path)
TIME = "2024-04-20 10:00:00"


def png(w, h, bg, fg, shape):
    """A w x h RGB PNG: background bg with one solid shape in colour fg."""
    rows = []
    for y in range(h):
        row = bytearray(b"\x00")  # filter type 0
        for x in range(w):
            if shape == "rect":
                inside = w // 6 <= x < w - w // 6 and h // 6 <= y < h - h // 6
            elif shape == "circle":
                r = min(w, h) * 0.35
                inside = (x - w / 2) ** 2 + (y - h / 2) ** 2 <= r * r
            else:  # triangle pointing up
                top, bottom = h // 6, h - h // 6
                half = (y - top) * (w * 0.35) / max(1, bottom - top)
                inside = top <= y < bottom and abs(x - w / 2) <= half
            row += bytes(fg if inside else bg)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9))
            + chunk(b"IEND", b""))


def mp4(tag, length):
    """Dummy mp4 bytes: an ftyp box, then a free box padded to length; tag makes each file differ."""
    ftyp = struct.pack(">I", 24) + b"ftyp" + b"isom" + struct.pack(">I", 512) + b"isom" + b"mp41"
    body = ("stand-in video " + tag + " ").encode("ascii")
    pad = length - len(ftyp) - 8
    data = (body * (pad // len(body) + 1))[:pad]
    return ftyp + struct.pack(">I", 8 + pad) + b"free" + data


def write(path, data):
    full = os.path.join(FILES, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)
    return str(len(data))


COLOURS = [(0xd3, 0x2f, 0x2f), (0x19, 0x76, 0xd2), (0x38, 0x8e, 0x3c), (0xf5, 0x7c, 0x00),
           (0x7b, 0x1f, 0xa2), (0x00, 0x83, 0x8f), (0x5d, 0x40, 0x37), (0xc2, 0x18, 0x5b),
           (0x30, 0x3f, 0x9f), (0xaf, 0xb4, 0x2b), (0x45, 0x5a, 0x64), (0xff, 0xa0, 0x00),
           (0x00, 0x79, 0x6b), (0x6a, 0x1b, 0x9a), (0xe6, 0x4a, 0x19), (0x02, 0x88, 0xd1),
           (0x68, 0x9f, 0x38), (0xfb, 0xc0, 0x2d), (0x8d, 0x6e, 0x63), (0x54, 0x6e, 0x7a)]
SHAPES = ["rect", "circle", "triangle"]
_next = [0]


def picture(path, w, h):
    i = _next[0]
    _next[0] += 1
    fg = COLOURS[i % len(COLOURS)]
    bg = tuple(255 - (255 - c) // 6 for c in fg)  # a pale tint of the same colour
    return write(path, png(w, h, bg, fg, SHAPES[i % len(SHAPES)]))


def main():
    shutil.rmtree(FILES, ignore_errors=True)
    blocks = []

    def block(table, **cols):
        blocks.append((table, cols))

    block("app", com_id=COM, com_appfun="push,login,guest", com_app_updtime="2024-05-01 09:30:00")
    block("account", com_id=COM, ilogin_acc="member01", ilogin_pwd="mjl2024!")

    cr = "<p>&copy; 2024 {}. All rights reserved.</p><p>{}</p>"
    block("i_company", com_id=COM, com_website="www.mingjilee.example",
          com_name_en="Ming Jie Lee Industrial Co., Ltd.",
          com_name_tw="明傑利實業股份有限公司", com_name_cn="明杰利实业股份有限公司",
          com_contact_en="Sales: Amy Chen,Support: Ben Wu",
          com_contact_tw="業務：陳小姐,技術支援：吳先生", com_contact_cn="业务：陈小姐,技术支持：吴先生",
          com_desc_en="Ming Jie Lee's pumps and valves, made in Taichung since 1988.",
          com_desc_tw="明傑利自1988年起於台中製造幫浦與閥門。", com_desc_cn="明杰利自1988年起于台中制造泵与阀门。",
          com_item_en="Pumps, valves, fittings", com_item_tw="幫浦、閥門、管件", com_item_cn="泵、阀门、管件",
          com_copyright_en=cr.format("Ming Jie Lee Industrial Co., Ltd", "Pictures and videos may not be copied without permission."),
          com_copyright_tw=cr.format("明傑利實業股份有限公司", "圖片與影片未經許可不得轉載。"),
          com_copyright_cn=cr.format("明杰利实业股份有限公司", "图片与视频未经许可不得转载。"),
          com_tel="+886 4 2345 6789", com_fax="+886 4 2345 6790", com_email="sales@mingjilee.example",
          com_android="http://play.example/apps/net.ixleto.icatalog.mingjilee",
          com_ios="http://apps.example/app/mingjilee-icatalog",
          com_ihdv="video.mingjilee.example/", com_lang="en,tw,cn")

    figures = [("F01", "Spring Expo 2024", "2024春季展", "2024春季展", "Visit us at booth B12.", "歡迎蒞臨B12攤位。", "欢迎莅临B12摊位。"),
               ("F02", "New MP-100 pump", "全新MP-100幫浦", "全新MP-100泵", "Quieter and 20% more efficient.", "更安靜，效率提升20%。", "更安静，效率提升20%。"),
               ("F03", "Factory tour", "工廠導覽", "工厂导览", "See how our valves are made.", "看看我們的閥門如何製造。", "看看我们的阀门如何制造。")]
    for n, (fid, en, tw, cn, men, mtw, mcn) in enumerate(figures, 1):
        pic = "banner%d.png" % n
        picture("UserFiles/ifigure/" + pic, 320, 120)
        block("ifigure", ifigure_id=fid, com_id=COM, ifigure_name_en=en, ifigure_name_tw=tw, ifigure_name_cn=cn,
              ifigure_memo_en=men, ifigure_memo_tw=mtw, ifigure_memo_cn=mcn, ifigure_pic=pic, ifigure_updtime=TIME)

    block("NotificationHistory", ipush_id="1", ipush_subject="Welcome to iCatalog",
          ipush_memo="Browse our catalogues and videos, also offline.",
          ipush_send="2024-04-21 09:00:00", ipush_updtime="2024-04-21 09:00:00")
    block("NotificationHistory", ipush_id="2", ipush_subject="New catalogue: Accessories",
          ipush_memo="The 2024 accessories catalogue is ready to download.",
          ipush_send="2024-04-28 14:30:00", ipush_updtime="2024-04-28 14:30:00")

    other_langs = ["es", "ar", "fr", "jp", "ru", "br", "de"]

    def names(prefix, en, tw, cn):
        d = {prefix + "en": en, prefix + "tw": tw}
        for l in other_langs:
            d[prefix + l] = ""
        d[prefix + "cn"] = cn
        return d

    kinds = [("K1", "1", "Pumps", "幫浦", "泵", "A101", "a101_p1_thumb.png"),
             ("K2", "2", "Spare parts", "零件", "零件", "A201", "a201_p1_thumb.png")]
    for kid, sno, en, tw, cn, tab, pic in kinds:
        d = dict(ickind_id=kid, ickind_sno=sno, com_id=COM)
        d.update(names("ickind_name_", en, tw, cn))
        d.update(tab_id=tab, upload_pic=pic, ickind_online="1")
        block("ickind", **d)

    # id, kind, sno, names, package, limit, limit_open, page count, page with hotspots
    catalogs = [("A101", "K1", "1", ("Pump catalogue 2024", "2024幫浦型錄", "2024泵型录"), "1", "0", "0", 3, 2),
                ("A102", "K1", "2", ("Accessories", "配件型錄", "配件型录"), "0", "0", "0", 2, None),
                ("A201", "K2", "1", ("Spare parts list", "零件清單", "零件清单"), "0", "0", "0", 2, None),
                ("A202", "K2", "2", ("Dealer price list", "經銷商價目表", "经销商价目表"), "0", "1", "1", 2, None)]
    uploads, hotspots = [], []
    for cid, kid, sno, (en, tw, cn), pack, limit, limit_open, pages, hot in catalogs:
        d = dict(icatalog_id=cid, com_id=COM, ickind_id=kid, icatalog_sno=sno)
        d.update(names("icatalog_name_", en, tw, cn))
        d.update(icatalog_package=pack, icatalog_limit=limit, icatalog_limit_open=limit_open, icatalog_online="1")
        block("icatalog", **d)
        for p in range(1, pages + 1):
            pic = "%s_p%d.png" % (cid.lower(), p)
            size = picture("UserFiles/upload/%s/%s" % (cid, pic), 120, 160)
            uid = "U%s%d" % (cid[1:], p)
            u = dict(upload_id=uid, upload_sno=str(p), tab_id=cid, tab_name="icatalog", upload_kind="1")
            u.update({"upload_name_en": "Page %d" % p, "upload_name_tw": "第%d頁" % p,
                      "upload_name_es": "", "upload_name_ar": "", "upload_name_jp": "", "upload_name_fr": "",
                      "upload_name_de": "", "upload_name_ru": "", "upload_name_br": "",
                      "upload_name_cn": "第%d页" % p})
            u.update(upload_spic=pic, upload_pic=pic, upload_hotspot="2" if p == hot else "",
                     upload_updtime=TIME, upload_pic_size=size)
            uploads.append(u)
            if p == hot:
                hotspots.append(dict(hotspot_id="H1", com_id=COM, icatalog_id=cid, upload_id=uid, ivideo_id="V101",
                                     hotspot_name="MP-100 demo", hotspot_left="30.5", hotspot_top="40"))
                hotspots.append(dict(hotspot_id="H2", com_id=COM, icatalog_id=cid, upload_id=uid, ivideo_id="V201",
                                     hotspot_name="Valve setup", hotspot_left="70", hotspot_top="65"))
    for u in uploads:
        block("upload", **u)
    # the app's first run extracts this zip into its storage root, so its entries are upload/<tab_id>/<pic>
    os.makedirs(os.path.join(HERE, "../../src/main/assets/img_data"), exist_ok=True)
    with zipfile.ZipFile(os.path.join(HERE, "../../src/main/assets/img_data/img_data.zip"), "w") as z:
        for u in uploads:
            if u["tab_id"] in [c[0] for c in catalogs if c[4] == "1"]:
                path = "upload/%s/%s" % (u["tab_id"], u["upload_pic"])
                with open(os.path.join(FILES, "UserFiles", path), "rb") as f:
                    z.writestr(zipfile.ZipInfo(path, (2024, 4, 20, 10, 0, 0)), f.read())
    for h in hotspots:
        block("upload_hotspot", **h)

    vkinds = [("VK1", "1", "Product videos", "產品影片", "产品视频", "V101", "v101.png"),
              ("VK2", "2", "Factory tour", "工廠導覽", "工厂导览", "V301", "v301.png")]
    for vkid, sno, en, tw, cn, vid, pic in vkinds:
        d = dict(ivkind_id=vkid, com_id=COM, ivkind_sno=sno)
        d.update(names("ivkind_name_", en, tw, cn))
        d.update(ivideo_id=vid, ivideo_pic=pic, ivkind_online="1")
        block("ivkind", **d)

    # short, kind, model, duration, down, limit, limit_open, names per language, mp4 length
    videos = [("demo1", "VK1", "MP-100", "00:42", "1", "0", "0",
               {"en": "MP-100 pump demo", "tw": "MP-100幫浦示範", "cn": "MP-100泵示范"}, 2300),
              ("demo2", "VK1", "VL-20", "01:05", "0", "1", "0",
               {"en": "VL-20 valve setup", "tw": "VL-20閥門安裝", "cn": "VL-20阀门安装"}, 2900),
              ("tour", "VK2", "", "02:10", "0", "0", "0",
               {"en": "Factory tour", "tw": "工廠導覽", "cn": "工厂导览"}, 3500)]
    defkb = "500"
    sizes = {}
    for vn, (short, vkid, model, duration, down, limit, limit_open, vnames, length) in enumerate(videos, 1):
        for ln, lang in enumerate(["en", "tw", "cn"], 1):
            vid = "V%d0%d" % (vn, ln)
            pic = "v%d0%d.png" % (vn, ln)
            # The Chinese version of demo1 is the same film as the English one: it names it in
            # ivideo_cid, so the app plays and downloads the English file for it.
            cid = "V101" if vid == "V103" else ""
            if not cid:
                sizes[vid] = write("UserFiles/mp4/%s/%s/%s_%s.mp4" % (COM_NAME, lang, short, defkb),
                                   mp4(lang + "/" + short, length + 37 * ln))
            picture("UserFiles/ivideo/%s/%s" % (vid, pic), 160, 90)
            block("ivideo", ivideo_id=vid, com_id=COM, ivkind_id=vkid, ivideo_lang=lang, ivideo_sno=str(vn),
                  ivideo_class="1", ivideo_sid="MJ%d%d" % (vn, ln), ivideo_pwd="", ivideo_model=model,
                  ivideo_limit=limit, ivideo_limit_open=limit_open, ivideo_hd="1", ivideo_name=vnames[lang],
                  ivideo_short=short, ivideo_str="", ivideo_pic=pic, ivideo_defkb=defkb, ivideo_compfile="",
                  ivideo_duration=duration, ivideo_wsize="640x360", ivideo_batch="", ivideo_down=down,
                  ivideo_online="1", ivideo_updtime=TIME, isDownload="0", downloadDate="", ivideo_cid=cid,
                  ivideo_size=sizes[cid or vid])

    out = ["# Data set of the stand-in server (stubs/host/stubs/ApiServer.java), written by make_data.py.",
           "# One block per row: a [table] line, then one 'column = value' line per column, then a blank line.",
           "# Tables named like the app's database tables go into upload_sql, in this order and with these columns;",
           "# [app] holds the answer of action=function, [account] the accounts action=ilogin accepts.",
           "# upload_pic_size and ivideo_size are the byte sizes of the files under files/.", ""]
    for table, cols in blocks:
        out.append("[%s]" % table)
        for k, v in cols.items():
            assert "\n" not in v and "INSERT INTO" not in v
            out.append(("%s = %s" % (k, v)).rstrip())
        out.append("")
    with open(os.path.join(HERE, "server-data.txt"), "w", encoding="utf-8") as f:
        f.write("\n".join(out))


if __name__ == "__main__":
    main()
