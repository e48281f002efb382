# Import from an old Bradevia installation, run by de.bradevia.importFromOld.ImportHelper as
#   perl -I <old>/modules import.pl <old> <tempdir>
# The old installation holds its settings in <old>/module_import.pl and the auctions of each customer tie in
# <old>/modules/customersTie<name>.pl, each file Perl data read with "do": a hash is an element, its scalars are
# child elements, its arrays repeated child elements and its hash under '@' the attributes.
# Writes <tempdir>/importConfig.xml and <tempdir>/importcustomersTie<name>.xml, printing
# "EXPORT AUCTIONS: <file>" for each auctions file; nothing else may be printed.
use strict;

my ($old, $temp) = @ARGV;

sub esc {
	my $s = shift;
	$s =~ s/&/&amp;/g;
	$s =~ s/</&lt;/g;
	$s =~ s/>/&gt;/g;
	$s =~ s/"/&quot;/g;
	return $s;
}

sub xml {
	my ($name, $value) = @_;
	return join '', map { xml($name, $_) } @$value if ref $value eq 'ARRAY';
	return "<$name>" . esc($value) . "</$name>\n" unless ref $value;
	my $attributes = $value->{'@'} || {};
	return "<$name" . join('', map { " $_=\"" . esc($attributes->{$_}) . '"' } sort keys %$attributes) . ">\n"
		. join('', map { xml($_, $value->{$_}) } grep { $_ ne '@' } sort keys %$value) . "</$name>\n";
}

sub load {
	my $file = shift;
	my $data = do $file or die "$file: $@$!\n";
	return $data;
}

sub write_xml {
	my ($file, $root, $data) = @_;
	open my $out, '>', "$temp/$file" or die "$temp/$file: $!\n";
	print $out "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", xml($root, $data);
	close $out or die "$temp/$file: $!\n";
}

write_xml('importConfig.xml', 'CONFIG', load("$old/module_import.pl"));
opendir my $modules, "$old/modules" or die "$old/modules: $!\n";
for my $file (sort readdir $modules) {
	my ($tie) = $file =~ /^customersTie(\w*)\.pl$/ or next;
	write_xml("importcustomersTie$tie.xml", 'AUCTIONS', { AUCTION => load("$old/modules/$file") });
	print "EXPORT AUCTIONS: $temp/importcustomersTie$tie.xml\n";
}
