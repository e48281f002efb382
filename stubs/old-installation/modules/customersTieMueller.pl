# Stands in for an old Bradevia installation (not on this machine): the auctions of its customer tie Mueller, an
# agent customer (the record with ID -1), read by the import script de/bradevia/res/import.pl; the auction has no
# STARTPRICE, as the old program left it out when none was known.
[
	{
		'@' => { ID => '-1' },
		AGENTCUSTOMER => { '@' => { FIRSTNAME => 'Max', LASTNAME => 'Müller', STREET => 'Hauptstraße 1', PLZ => '80331',
			CITY => 'München', COUNTRY => 'Deutschland', BLZ => '70000000', ACCOUNTNUMBER => '7654321', COMMISSION => 'Provision' } },
	},
	{
		'@' => { ID => '2001' },
		ARTICLE => 'Lampe',
		ARTICLENUM => '120000002001',
		PRICE => '30.00',
		DATE => { '@' => { NUMERICAL => '1273000000' } },
		EBAYNAME => 'dora',
		STATUS => '2',
	},
];
